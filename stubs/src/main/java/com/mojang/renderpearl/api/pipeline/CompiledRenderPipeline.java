// Stand-in for the game's render device API: a pipeline compiled for one subpass.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.GpuFormat;
import java.util.List;

public record CompiledRenderPipeline(RenderPipeline pipeline, RenderPassLayout.Subpass subpass) {
    public record CreateInfo(List<AttribBinding> attributes) {
        public record AttribBinding(int location, GpuFormat format) {
        }
    }
}
