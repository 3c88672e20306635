// Stand-in for the game's OpenGL backend: a texture that is an OpenGL texture object.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final GlDevice device;
    private final int id;

    /**
     * Here frameBufferCache is ignored and no framebuffer is made.
     */
    public GlTexture(GlDevice device, int usage, String label, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels, int id, Object frameBufferCache) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.device = device;
        this.id = id;
    }

    public int glId() {
        return id;
    }

    @Override
    public void close() {
        if (!isClosed()) device.stateManager()._deleteTexture(id);
        super.close();
    }
}
