/*
 * Holds one 2D colour texture and its view, which a caller sizes with ensureSize before use, so
 * the texture is rebuilt only when the requested size differs from its level-0 width or height.
 */
package net.draverix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * One colour texture of a format, made again when the size it must have changes.
 */
public class SimpleColorRenderTarget {
    /** Sampled and drawn into. */
    private static final int USAGE = 4 | 8;

    private final String name;
    private final GpuFormat format;
    private GpuTexture texture;
    private GpuTextureView view;

    public SimpleColorRenderTarget(String name, GpuFormat format) {
        this.name = name;
        this.format = format;
    }

    public void ensureSize(int width, int height) {
        if (texture != null && texture.getWidth(0) == width && texture.getHeight(0) == height) {
            return;
        }
        // The old view and texture are released before the new pair is made. Until the first call,
        // textureView returns null.
        destroy();
        texture = RenderSystem.getDevice().createTexture(() -> name, USAGE, format, width, height, 1, 1);
        view = RenderSystem.getDevice().createTextureView(texture);
    }

    public GpuTextureView textureView() {
        return view;
    }

    public void destroy() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        view = null;
        texture = null;
    }
}
