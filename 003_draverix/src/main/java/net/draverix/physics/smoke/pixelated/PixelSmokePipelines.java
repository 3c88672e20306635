/*
 * Defines and registers the GPU pipelines and bind group layouts used to draw pixelated smoke. One
 * pipeline draws instanced sprite quads and the other copies a fire image into the same offscreen
 * colour target. The renderer binds these uniforms by their string names, so renaming an entry
 * here means renaming it there too.
 */
package net.draverix.physics.smoke.pixelated;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.Optional;

import net.draverix.physics.smoke.fire.FirePipelines;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class PixelSmokePipelines {
    /**
     * Name of the std140 block that the renderer fills each frame with matrices, colours and
     * flags; it is also the key the block is bound under.
     */
    static final String FRAME = "PhysicsPixelSmokeFrame";
    static final String INSTANCES = "PhysicsPixelSmokeInstances";
    /**
     * Per-frame data group: the frame block, a block bound under the literal name Fog, and the
     * sprite instances as a texel buffer read as RGBA32 float texels.
     */
    private static final BindGroupLayout DATA = BindGroupLayout.builder().withUniform(FRAME, UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform(INSTANCES, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT).build();
    /**
     * The smoke shader samples seven textures, and the renderer binds all seven on every smoke
     * draw, using the smoke mask in place of absent fire images.
     */
    private static final BindGroupLayout TEXTURES = BindGroupLayout.builder()
            .withUniform("physics_smokeMask", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireNoise", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireDistortion", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_lightmap", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_sceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("physics_fireDepth", UniformType.COMBINED_IMAGE_SAMPLER).build();
    /**
     * Single-texture group for the fire copy pass.
     */
    private static final BindGroupLayout COPY_TEXTURE = BindGroupLayout.builder()
            .withUniform("physics_texture", UniformType.COMBINED_IMAGE_SAMPLER).build();
    /**
     * With culling off, quads show from either side; blending uses premultiplied alpha into an
     * RGBA16 float target, the same format as the renderer's offscreen target.
     */
    static final RenderPipeline SMOKE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation("pipeline/physics_pixel_smoke").withBindGroupLayout(DATA).withBindGroupLayout(TEXTURES)
            .withVertexShader(id("core/pixel_smoke")).withFragmentShader(id("core/pixel_smoke")).withCull(false)
            .withVertexBinding(0, FirePipelines.QUAD_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(0, new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA),
                    GpuFormat.RGBA16_FLOAT, 15))
            .build());
    /**
     * With no blend function this pass overwrites the target, and it reads positions only, which
     * fits the renderer's three-vertex full-screen triangle.
     */
    static final RenderPipeline FIRE_TO_TARGET = RenderPipelines.register(RenderPipeline.builder()
            .withLocation("pipeline/physics_pixel_smoke_fire").withBindGroupLayout(COPY_TEXTURE)
            .withVertexShader(id("core/fire_fullscreen"))
            .withFragmentShader(id("core/fire_copy")).withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.POSITION).withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15)).build());

    /**
     * Shader identifiers sit under the physicsmod namespace whatever package the pipelines are
     * declared in.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("physicsmod", name);
    }

    private PixelSmokePipelines() {
    }
}
