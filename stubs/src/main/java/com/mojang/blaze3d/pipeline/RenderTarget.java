// Stand-in for the game's renderer: a colour and depth target of a size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public int width;
    public int height;
    private final GpuTextureView colorTextureView;
    private final GpuTextureView depthTextureView;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTextureView = RenderSystem.getDevice().createTextureView(RenderSystem.getDevice().createTexture(
                () -> "Main Color", 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
        this.depthTextureView = RenderSystem.getDevice().createTextureView(RenderSystem.getDevice().createTexture(
                () -> "Main Depth", 0, GpuFormat.D32_FLOAT, width, height, 1, 1));
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    /** The GL texture names; the stand-in's targets have none (0). */
    public int getColorTextureId() {
        return 0;
    }

    /**
     * Always 0 in this stub, like the colour name above, where the game's render target gives its
     * depth texture's GL name.
     */
    public int getDepthTextureId() {
        return 0;
    }
}
