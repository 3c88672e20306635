/*
 * Snapshots the game's main render target and exposes its color and depth textures as non-owned
 * views.
 */
package net.draverix.render.gl;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public final class MainTarget {
    private final RenderTarget target;
    public final int width, height;

    private MainTarget(final RenderTarget target) {
        this.target = target;
        this.width = target.width;
        this.height = target.height;
    }

    public static MainTarget get() {
        return new MainTarget(Minecraft.getInstance().gameRenderer.mainRenderTarget());
    }

    /**
     * The texture id is read on each call, while the width and height stay as they were captured
     * when get() built this snapshot.
     */
    public GpuTextureView getColorTextureView() {
        return GpuTextureView.external(this.target.getColorTextureId(), this.width, this.height);
    }

    public GpuTextureView getDepthTextureView() {
        return GpuTextureView.external(this.target.getDepthTextureId(), this.width, this.height);
    }
}
