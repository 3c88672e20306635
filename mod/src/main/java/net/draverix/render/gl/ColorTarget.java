/*
 * Owns one color texture of a fixed format. It is recreated only when the requested size changes
 * and freed on destroy or close.
 */
package net.draverix.render.gl;

public final class ColorTarget implements AutoCloseable {
    private final GpuFormat format;
    private GpuTexture texture;

    public ColorTarget(String label, GpuFormat format) { this.format = format; }

    public void ensureSize(int w, int h) {
        if (texture == null || texture.width != w || texture.height != h) {
            // The old texture is closed before its replacement is created, so at most one texture
            // is held at a time.
            destroy();
            texture = GpuTexture.create(format, w, h, 1, false);
        }
    }

    public GpuTextureView textureView() { return new GpuTextureView(texture); }

    public void destroy() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    @Override
    public void close() { destroy(); }
}
