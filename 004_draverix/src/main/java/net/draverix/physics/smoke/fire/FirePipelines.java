/*
 * Declares the GPU pipelines, vertex formats and binding layouts that FireParticleRenderer draws
 * with, and registers each pipeline with the game's registry when the class is first loaded. The
 * two particle pipelines share one vertex shader, the quad and instance formats and one data
 * layout. They differ only in fragment shader and texture set. Two fullscreen pipelines tone-map
 * the HDR result and then add it onto the final target. The uniform names and target formats here
 * must match the strings and render targets the renderer uses.
 */
package net.draverix.physics.smoke.fire;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class FirePipelines {
    /**
     * Names of the frame uniform block and the instance texel buffer. The renderer binds by these
     * strings, and the shaders must use the same names.
     */
    public static final String FRAME_UNIFORM = "PhysicsFireFrame";
    public static final String INSTANCE_BUFFER = "PhysicsFireInstances";

    /**
     * Five floats per quad vertex, which is the layout FireQuadWriter writes.
     */
    public static final VertexFormat QUAD_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .build();

    /**
     * Six four-float words per instance, 96 bytes in all. PARTICLE_DATA also declares the instance
     * buffer as an RGBA32_FLOAT texel buffer.
     */
    public static final VertexFormat INSTANCE_FORMAT = VertexFormat.builder(0)
            .addAttribute("FireWord0", GpuFormat.RGBA32_FLOAT)
            .addAttribute("FireWord1", GpuFormat.RGBA32_FLOAT)
            .addAttribute("FireWord2", GpuFormat.RGBA32_FLOAT)
            .addAttribute("FireWord3", GpuFormat.RGBA32_FLOAT)
            .addAttribute("FireWord4", GpuFormat.RGBA32_FLOAT)
            .addAttribute("FireWord5", GpuFormat.RGBA32_FLOAT)
            .build();

    private static final BindGroupLayout PARTICLE_DATA = BindGroupLayout.builder()
            .withUniform(FRAME_UNIFORM, UniformType.UNIFORM_BUFFER)
            .withUniform(INSTANCE_BUFFER, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .build();

    /**
     * Seven samplers in the order drawFlame binds them; each name here must be set before a FLAME
     * draw.
     */
    private static final BindGroupLayout FLAME_TEXTURES = BindGroupLayout.builder()
            .withUniform("physics_fireMask", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireMotion", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireNoise", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireDistortion", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireDissolve", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireGradient", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_sceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * Holds only the ember mask and scene depth, matching what drawSpark binds.
     */
    private static final BindGroupLayout SPARK_TEXTURES = BindGroupLayout.builder()
            .withUniform("physics_fireMask", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_sceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    private static final BindGroupLayout COMPOSITE_TEXTURES = BindGroupLayout.builder()
            .withUniform("physics_fireHdr", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    private static final BindGroupLayout SINGLE_TEXTURE = BindGroupLayout.builder()
            .withUniform("physics_texture", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * Target states for the two attachments of the particle pass, in the formats of the renderer's
     * targets: RGBA16_FLOAT at slot 0 for fireHdr and RG16_FLOAT at slot 1 for fireDepth.
     */
    private static final ColorTargetState ALPHA_ADDITIVE_HDR =
            new ColorTargetState(Optional.of(BlendFunction.LIGHTNING),
                    GpuFormat.RGBA16_FLOAT, 0x0F);
    private static final ColorTargetState WEIGHTED_DEPTH =
            new ColorTargetState(Optional.of(BlendFunction.LIGHTNING),
                    GpuFormat.RG16_FLOAT, 0x03);

    /**
     * particlePipeline builds both FLAME and SPARK, so they differ only in location, fragment
     * shader and texture layout.
     */
    public static final RenderPipeline FLAME = particlePipeline(
            "pipeline/physics_fire_flame", "core/fire_flame", FLAME_TEXTURES);
    public static final RenderPipeline SPARK = particlePipeline(
            "pipeline/physics_fire_spark", "core/fire_spark", SPARK_TEXTURES);

    /**
     * The composite target is cleared before this draw, so no blend is set and the draw's output
     * replaces what is there.
     */
    public static final RenderPipeline COMPOSITE = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation("pipeline/physics_fire_composite")
                    .withBindGroupLayout(COMPOSITE_TEXTURES)
                    .withVertexShader(id("core/fire_fullscreen"))
                    .withFragmentShader(id("core/fire_composite"))
                    .withCull(false)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(0, new ColorTargetState(
                            Optional.empty(), GpuFormat.RGBA16_FLOAT, 0x0F))
                    .build());

    /**
     * Adds the composite image onto whatever target the caller's pass uses, with additive blending
     * and no explicit format.
     */
    public static final RenderPipeline COPY = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation("pipeline/physics_fire_copy")
                    .withBindGroupLayout(SINGLE_TEXTURE)
                    .withVertexShader(id("core/fire_fullscreen"))
                    .withFragmentShader(id("core/fire_copy"))
                    .withCull(false)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                    .build());

    /**
     * Binds PARTICLE_DATA first and the given texture layout second. The colour target states go
     * at slots 0 and 1 to match the attachment order in renderParticles.
     */
    private static RenderPipeline particlePipeline(String location,
            String fragmentShader, BindGroupLayout textures) {
        return RenderPipelines.register(RenderPipeline.builder()
                .withLocation(location)
                .withBindGroupLayout(PARTICLE_DATA)
                .withBindGroupLayout(textures)
                .withVertexShader(id("core/fire_particle"))
                .withFragmentShader(id(fragmentShader))
                .withCull(false)
                .withVertexBinding(0, QUAD_FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(0, ALPHA_ADDITIVE_HDR)
                .withColorTargetState(1, WEIGHTED_DEPTH)
                .build());
    }

    /**
     * Every shader and pipeline location here is resolved under the physicsmod namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("physicsmod", path);
    }

    /**
     * Holds only static members and cannot be instantiated from outside.
     */
    private FirePipelines() {
    }
}
