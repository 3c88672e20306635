// Stand-in for Minecraft: the game's render pass layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;

public final class RenderPassLayouts {
    public static final RenderPassLayout COLOR_ONLY = RenderPassLayout.simple("Color Only", GpuFormat.RGBA8_UNORM);
    public static final RenderPassLayout COLOR_DEPTH = RenderPassLayout.simple("Color Depth", GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
    private static final RenderPassLayout OIT = new RenderPassLayout("Oit",
            java.util.List.of(GpuFormat.RGBA16_FLOAT, GpuFormat.D32_FLOAT), 3);
    public static final RenderPassLayout.Subpass OIT_DEPTH_BOUNDS_SUBPASS = OIT.subpass(0);
    public static final RenderPassLayout.Subpass OIT_TRANSMITTANCE_SUBPASS = OIT.subpass(1);
    public static final RenderPassLayout.Subpass OIT_ACCUMULATE_SUBPASS = OIT.subpass(2);
}
