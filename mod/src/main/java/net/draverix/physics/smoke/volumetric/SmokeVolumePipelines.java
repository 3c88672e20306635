/*
 * Registers two premultiplied-alpha triangle pipelines through PhysicsPipelines.register as static
 * fields, so both exist once the class is initialized. Culling is off for both, and each takes its
 * vertex and fragment shader from a single path in the physicsmod namespace. COPY_BLEND needs only
 * one sampled texture and position-only vertices. SMOKE reads its quad corners from
 * FirePipelines.QUAD_FORMAT and binds four entries: the frame block, the instance texel buffer,
 * the lightmap and the scene depth. A renderer sets these entries by the same names.
 */
package net.draverix.physics.smoke.volumetric;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.UniformType;

import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.render.shader.PhysicsPipelines;
import net.minecraft.resources.Identifier;

/**
 * Pipelines of the smoke pass on the main target.
 */
public final class SmokeVolumePipelines {
    /** Blends a premultiplied texture (physics_texture) over the pass with a fullscreen triangle. */
    public static final RenderPipeline COPY_BLEND = PhysicsPipelines.register(
        RenderPipeline.builder()
            .withLocation("pipeline/physics_smoke_copy_blend")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("physics_texture", UniformType.COMBINED_IMAGE_SAMPLER).build())
            .withVertexShader(Identifier.fromNamespaceAndPath("physicsmod", "core/smoke_copy_blend"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("physicsmod", "core/smoke_copy_blend"))
            .withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.POSITION)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .build());

    /** The frame block and the sprite records' texel buffer that VolumetricSmokeRenderer binds. */
    public static final String FRAME = "PhysicsSmokeFrame";
    /**
     * The layout reads this buffer as RGBA32_FLOAT texels, so a record is fetched four floats at a
     * time. The layout and any binding code use these constants, so one change to a constant
     * renames the entry in both places.
     */
    public static final String INSTANCES = "PhysicsSmokeInstances";

    /** Soft camera-facing smoke sprites, one instance per record, blended premultiplied over the pass. */
    public static final RenderPipeline SMOKE = PhysicsPipelines.register(
        RenderPipeline.builder()
            .withLocation("pipeline/physics_volumetric_smoke")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform(FRAME, UniformType.UNIFORM_BUFFER)
                .withUniform(INSTANCES, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                .withUniform("physics_lightmap", UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform("physics_sceneDepth", UniformType.COMBINED_IMAGE_SAMPLER).build())
            .withVertexShader(Identifier.fromNamespaceAndPath("physicsmod", "core/volumetric_smoke"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("physicsmod", "core/volumetric_smoke"))
            .withCull(false)
            .withVertexBinding(0, FirePipelines.QUAD_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .build());

    /**
     * The class only holds constants and is never instantiated.
     */
    private SmokeVolumePipelines() {
    }
}
