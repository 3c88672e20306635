/*
 * Wraps a texture for binding; external() wraps a non-owned 2D handle, and close() does nothing,
 * so views never delete textures.
 */
package net.draverix.render.gl;

import static org.lwjgl.opengl.GL11C.GL_TEXTURE_2D;

public record GpuTextureView(GpuTexture texture) implements AutoCloseable {
    public static GpuTextureView external(final int id, final int width, final int height) {
        return new GpuTextureView(new GpuTexture(id, GL_TEXTURE_2D, width, height, 1, false));
    }

    @Override
    public void close() {
    }
}
