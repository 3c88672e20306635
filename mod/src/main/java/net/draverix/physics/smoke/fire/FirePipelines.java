/*
 * Declares the vertex formats, bind group layouts and render pipelines used by the fire renderer,
 * all registered through PhysicsPipelines when the class is first loaded. Two particle pipelines,
 * flame and spark, share one vertex shader, the quad format and the frame-and-instance data group,
 * and both write two color targets. A composite pipeline tone-maps into an HDR target, and a copy
 * pipeline adds a texture onto another pass. The uniform names here must match the strings
 * FireParticleRenderer binds.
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

import net.draverix.render.shader.PhysicsPipelines;
import net.draverix.render.shader.PhysicsRenderPassLayouts;
import net.minecraft.resources.Identifier;

public final class FirePipelines {
    public static final String FRAME_UNIFORM = "PhysicsFireFrame";
    public static final String INSTANCE_BUFFER = "PhysicsFireInstances";

    /**
     * Per-vertex layout for the quad written by FireQuadWriter: three position floats then two UV
     * floats, 20 bytes per vertex.
     */
    public static final VertexFormat QUAD_FORMAT = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .build();

    /**
     * Six RGBA32_FLOAT words per instance, 16 bytes each, 96 bytes per instance.
     */
    public static final VertexFormat INSTANCE_FORMAT = VertexFormat.builder(0)
        .addAttribute("FireWord0", GpuFormat.RGBA32_FLOAT)
        .addAttribute("FireWord1", GpuFormat.RGBA32_FLOAT)
        .addAttribute("FireWord2", GpuFormat.RGBA32_FLOAT)
        .addAttribute("FireWord3", GpuFormat.RGBA32_FLOAT)
        .addAttribute("FireWord4", GpuFormat.RGBA32_FLOAT)
        .addAttribute("FireWord5", GpuFormat.RGBA32_FLOAT)
        .build();

    /**
     * Holds the frame block plus the instance data as an RGBA32_FLOAT texel buffer, under the same
     * names the renderer passes.
     */
    private static final BindGroupLayout PARTICLE_DATA = BindGroupLayout.builder()
        .withUniform(FRAME_UNIFORM, UniformType.UNIFORM_BUFFER)
        .withUniform(INSTANCE_BUFFER, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
        .build();

    /**
     * Seven samplers that drawFlame binds under exactly these names.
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
     * The spark pipeline needs only a mask and the scene depth.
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
     * Target 0 blends into the HDR color attachment, and target 1 into the weighted-depth
     * attachment.
     */
    private static final ColorTargetState ALPHA_ADDITIVE_HDR = new ColorTargetState(
        Optional.of(BlendFunction.LIGHTNING), 15);
    private static final ColorTargetState WEIGHTED_DEPTH = new ColorTargetState(
        Optional.of(BlendFunction.LIGHTNING), 3);

    /**
     * Flame and spark differ only in their fragment shader and texture group.
     */
    public static final RenderPipeline FLAME = particlePipeline(
        "pipeline/physics_fire_flame", "core/fire_flame", FLAME_TEXTURES);
    public static final RenderPipeline SPARK = particlePipeline(
        "pipeline/physics_fire_spark", "core/fire_spark", SPARK_TEXTURES);

    /**
     * Has no blend, so the tone-map output replaces the cleared composite. It is registered
     * against HDR_COLOR, the same layout renderToneMappedFire gives its render pass.
     */
    public static final RenderPipeline COMPOSITE = PhysicsPipelines.register(
        RenderPipeline.builder()
            .withLocation("pipeline/physics_fire_composite")
            .withBindGroupLayout(COMPOSITE_TEXTURES)
            .withVertexShader(id("core/fire_fullscreen"))
            .withFragmentShader(id("core/fire_composite"))
            .withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.POSITION)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(0, new ColorTargetState(Optional.empty(), 15))
            .build(),
        PhysicsRenderPassLayouts.HDR_COLOR);

    /**
     * Registered without a pass layout, and compiled in render for the caller's active subpass.
     * Its additive blend adds the composite onto that pass's target.
     */
    public static final RenderPipeline COPY = PhysicsPipelines.register(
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
     * Bind groups go data first, then textures. Color targets 0 and 1 receive the fireHdr and
     * fireDepth attachments in that order. Culling is off, so quads draw whichever way they face.
     */
    private static RenderPipeline particlePipeline(String location, String fragmentShader,
                                                   BindGroupLayout textures) {
        return PhysicsPipelines.register(
            RenderPipeline.builder()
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
                .build(),
            PhysicsRenderPassLayouts.FIRE_PARTICLES);
    }

    /**
     * Every shader and pipeline id resolves in the physicsmod namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("physicsmod", path);
    }

    /**
     * Holds constants only and is never instantiated.
     */
    private FirePipelines() {
    }
}
