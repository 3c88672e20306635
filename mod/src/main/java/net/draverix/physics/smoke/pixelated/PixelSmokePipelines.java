/*
 * Declares the two GPU pipelines that draw pixelated smoke and fire into an offscreen HDR color
 * target. One pipeline instances smoke sprites over a shared quad. The other copies an existing
 * fire image into the target with a fullscreen triangle. The layouts here fix the uniform names
 * and slots that PixelSmokeRenderer binds using the same strings, so renaming an entry on one side
 * without the other leaves that binding unmatched.
 */
package net.draverix.physics.smoke.pixelated;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.Optional;

import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.render.shader.PhysicsPipelines;
import net.draverix.render.shader.PhysicsRenderPassLayouts;
import net.minecraft.resources.Identifier;

final class PixelSmokePipelines {
    /**
     * FRAME and INSTANCES are shared with the renderer: INSTANCES names the texel buffer the
     * instanced renderer fills, and the renderer binds the frame block under FRAME.
     */
    static final String FRAME = "PhysicsPixelSmokeFrame";
    static final String INSTANCES = "PhysicsPixelSmokeInstances";
    /**
     * The shader reads instance data as a texel buffer of four-float texels rather than through a
     * vertex binding.
     */
    private static final BindGroupLayout DATA = BindGroupLayout.builder()
        .withUniform(FRAME, UniformType.UNIFORM_BUFFER)
        .withUniform("Fog", UniformType.UNIFORM_BUFFER)
        .withUniform(INSTANCES, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT).build();
    /**
     * Every slot here must be bound for each smoke draw, even when no fire image exists; in that
     * case the renderer fills the fire slots with the smoke mask.
     */
    private static final BindGroupLayout TEXTURES = BindGroupLayout.builder()
        .withUniform("physics_smokeMask", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("physics_fireNoise", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("physics_fireDistortion", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("physics_lightmap", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("physics_sceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("physics_fireColor", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("physics_fireDepth", UniformType.COMBINED_IMAGE_SAMPLER).build();
    private static final BindGroupLayout COPY_TEXTURE = BindGroupLayout.builder()
        .withUniform("physics_texture", UniformType.COMBINED_IMAGE_SAMPLER).build();
    /**
     * Culling is off and blending uses premultiplied translucency, so overlapping sprites
     * accumulate over whatever the target already holds.
     */
    static final RenderPipeline SMOKE = PhysicsPipelines.register(
        RenderPipeline.builder()
            .withLocation("pipeline/physics_pixel_smoke")
            .withBindGroupLayout(DATA).withBindGroupLayout(TEXTURES)
            .withVertexShader(id("core/pixel_smoke")).withFragmentShader(id("core/pixel_smoke"))
            .withCull(false).withVertexBinding(0, FirePipelines.QUAD_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(0, new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA), 15))
            .build(),
        PhysicsRenderPassLayouts.HDR_COLOR);
    /**
     * This pipeline has no blend function, so it overwrites the cleared target with the fire
     * image; it must be drawn before SMOKE so that the smoke blends over it.
     */
    static final RenderPipeline FIRE_TO_TARGET = PhysicsPipelines.register(
        RenderPipeline.builder()
            .withLocation("pipeline/physics_pixel_smoke_fire")
            .withBindGroupLayout(COPY_TEXTURE).withVertexShader(id("core/fire_fullscreen"))
            .withFragmentShader(id("core/fire_copy")).withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.POSITION).withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(0, new ColorTargetState(Optional.empty(), 15)).build(),
        PhysicsRenderPassLayouts.HDR_COLOR);

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("physicsmod", name);
    }

    private PixelSmokePipelines() {}
}
