// Stand-in for the game's renderer: compiled pipelines, keyed by pipeline and subpass.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.pipeline.RenderPassLayout;

public class PipelineCache {
    public record Key(RenderPipeline pipeline, RenderPassLayout.Subpass subpass) {
    }
}
