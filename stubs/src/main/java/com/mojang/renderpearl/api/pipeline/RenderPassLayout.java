// Stand-in for the game's render device API: the attachment formats of a render pass, in subpasses.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.List;

public record RenderPassLayout(String name, List<GpuFormat> formats, int subpasses) {
    public record Subpass(RenderPassLayout layout, int index) {
    }

    public static RenderPassLayout simple(String name, GpuFormat... formats) {
        return new RenderPassLayout(name, List.of(formats), 1);
    }

    public Subpass subpass(int index) {
        return new Subpass(this, index);
    }
}
