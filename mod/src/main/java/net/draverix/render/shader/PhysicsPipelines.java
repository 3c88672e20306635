/*
 * Keeps a process-wide, ordered, de-duplicated set of pipeline and subpass pairs for precompiling,
 * and defines shared snippets that pipelines build on. Each register overload narrows to a subpass
 * and returns the pipeline it was given, so calls can wrap static field initializers.
 * pipelinesToPrecompile then hands out a snapshot of the set.
 */
package net.draverix.render.shader;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPassLayouts;
import net.minecraft.client.renderer.pipeline.RenderPipelines;

public final class PhysicsPipelines {
    /**
     * A LinkedHashSet keeps pipelines in registration order and drops a second registration of an
     * equal key.
     */
    private static final Set<PipelineCache.Key> PIPELINES = new LinkedHashSet<>();

    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withBindGroupLayout(BindGroupLayouts.LIGHTING)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
        .withVertexShader("core/entity")
        .withFragmentShader("core/entity")
        .withVertexBinding(0, DefaultVertexFormat.ENTITY)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withDepthStencilState(DepthStencilState.DEFAULT)
        .buildSnippet();

    /**
     * Unlike ENTITY_SNIPPET, this snippet names no shaders, so pipelines built from it must set
     * their own.
     */
    public static final RenderPipeline.Snippet GENERIC_BLOCKS_SNIPPET = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withVertexBinding(0, DefaultVertexFormat.BLOCK)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withDepthStencilState(DepthStencilState.DEFAULT)
        .buildSnippet();

    private PhysicsPipelines() {
    }

    public static synchronized RenderPipeline register(RenderPipeline pipeline) {
        // The layout is chosen from the pipeline itself: with no depth-stencil state it is
        // COLOR_ONLY, otherwise COLOR_DEPTH.
        return register(pipeline, pipeline.getDepthStencilState() == null
            ? RenderPassLayouts.COLOR_ONLY
            : RenderPassLayouts.COLOR_DEPTH);
    }

    public static synchronized RenderPipeline register(RenderPipeline pipeline, RenderPassLayout renderPassLayout) {
        // Only the first subpass of the layout is registered.
        return register(pipeline, renderPassLayout.subpass(0));
    }

    public static synchronized RenderPipeline register(RenderPipeline pipeline, RenderPassLayout.Subpass subpass) {
        PIPELINES.add(new PipelineCache.Key(pipeline, subpass));
        return pipeline;
    }

    /**
     * Not synchronized itself; each of the three delegated calls locks on its own, and each stage
     * goes with its matching OIT subpass.
     */
    public static PhysicsOitPipelines register(PhysicsOitPipelines pipelines) {
        register(pipelines.depthBoundsPipeline(), RenderPassLayouts.OIT_DEPTH_BOUNDS_SUBPASS);
        register(pipelines.transmittancePipeline(), RenderPassLayouts.OIT_TRANSMITTANCE_SUBPASS);
        register(pipelines.accumulatePipeline(), RenderPassLayouts.OIT_ACCUMULATE_SUBPASS);
        return pipelines;
    }

    public static synchronized List<PipelineCache.Key> pipelinesToPrecompile() {
        // Returns an unmodifiable copy, so later registrations do not change a list already handed
        // out.
        return List.copyOf(PIPELINES);
    }
}
