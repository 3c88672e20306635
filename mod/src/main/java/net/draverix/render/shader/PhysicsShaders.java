package net.draverix.render.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.GpuFormat;

/**
 * Vertex layouts shared by the mod's shaders.
 */
public final class PhysicsShaders {
    /** A smoke instance record: three RGBA32F words, 48 bytes, as the smoke writers write them. */
    public static final VertexFormat SMOKE_INSTANCE_FORMAT = VertexFormat.builder(0)
        .addAttribute("SmokeWord0", GpuFormat.RGBA32_FLOAT)
        .addAttribute("SmokeWord1", GpuFormat.RGBA32_FLOAT)
        .addAttribute("SmokeWord2", GpuFormat.RGBA32_FLOAT)
        .build();

    /**
     * The ocean mesh's vertices: the position of each corner of a water top. An instance of its own, so that
     * compat.Iris tells the ocean pipelines (patches of 4 when tessellated) from others with the same layout.
     */
    public static final VertexFormat OCEAN_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).build();

    /** The blocks every ocean mesh draw binds: its transform, the ocean and the chunk (for tessellation). */
    private static final BindGroupLayout OCEAN = BindGroupLayout.builder()
        .withUniform("PhysicsOceanTransform", UniformType.UNIFORM_BUFFER)
        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
        .withUniform("PhysicsOcean", UniformType.UNIFORM_BUFFER)
        .withUniform("PhysicsOceanChunk", UniformType.UNIFORM_BUFFER).build();

    /** The ocean mesh drawn with the plain waves. */
    public static final RenderPipeline PHYSICS_OCEAN_PIPELINE = RenderPipeline.builder()
        .withLocation("pipeline/physics_ocean")
        .withBindGroupLayout(OCEAN)
        .withVertexShader("core/ocean").withFragmentShader("core/ocean")
        .withVertexBinding(0, OCEAN_FORMAT)
        .build();

    /** The ocean mesh drawn with the FFT displacement, normal/foam and foam textures. */
    public static final RenderPipeline PHYSICS_OCEAN_FFT_PIPELINE = RenderPipeline.builder()
        .withLocation("pipeline/physics_ocean_fft")
        .withBindGroupLayout(OCEAN)
        .withBindGroupLayout(BindGroupLayout.builder()
            .withUniform("PhysicsFftOcean", UniformType.UNIFORM_BUFFER)
            .withUniform("physics_fft_displacement", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fft_normal_foam", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fft_foam_texture", UniformType.COMBINED_IMAGE_SAMPLER).build())
        .withVertexShader("core/ocean_fft").withFragmentShader("core/ocean_fft")
        .withVertexBinding(0, OCEAN_FORMAT)
        .build();

    private PhysicsShaders() {
    }
}
