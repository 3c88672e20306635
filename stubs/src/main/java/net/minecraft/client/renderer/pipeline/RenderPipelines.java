// Stand-in for Minecraft: the game's pipeline snippets, its cutout block pipeline and the pipelines it precompiles.
package net.minecraft.client.renderer.pipeline;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.stream.Stream;
import net.minecraft.client.renderer.BindGroupLayouts;

public class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).buildSnippet();
    public static final RenderPipeline.Snippet OIT_DEPTH_BOUNDS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet OIT_TRANSMITTANCE_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet OIT_ACCUMULATE_SNIPPET = RenderPipeline.builder().buildSnippet();

    /** Blocks of the cutout layer: block vertices (quads) through the model-view transform, the block atlas and the lightmap. */
    public static final RenderPipeline CUTOUT = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation("pipeline/cutout")
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
            .withVertexShader("core/terrain")
            .withFragmentShader("core/terrain")
            .withVertexBinding(0, DefaultVertexFormat.BLOCK)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .build();

    /** The game's own pipelines to precompile (none in the stand-in). */
    public static Stream<PipelineCache.Key> staticPipelinesToPrecompile() {
        return Stream.empty();
    }
}
