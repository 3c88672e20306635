// Stand-in for Minecraft: the game's pipeline snippets and the pipelines it precompiles.
package net.minecraft.client.renderer.pipeline;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.stream.Stream;
import net.minecraft.client.renderer.BindGroupLayouts;

public class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).buildSnippet();
    public static final RenderPipeline.Snippet OIT_DEPTH_BOUNDS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet OIT_TRANSMITTANCE_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet OIT_ACCUMULATE_SNIPPET = RenderPipeline.builder().buildSnippet();

    /** The game's own pipelines to precompile (none in the stand-in). */
    public static Stream<PipelineCache.Key> staticPipelinesToPrecompile() {
        return Stream.empty();
    }
}
