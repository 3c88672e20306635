/*
 * A single shared factory that creates this package's buffer, texture, view, sampler and
 * command-encoder objects over OpenGL.
 */
package net.draverix.render.gl;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public final class GpuDevice {
    public static final GpuDevice INSTANCE = new GpuDevice();

    private GpuDevice() {
    }

    public GpuBuffer createBuffer(final Supplier<String> name, final int usage, final long size) {
        // Buffer creation is checked to run on the render thread.
        RenderSystem.assertOnRenderThread();
        return new GpuBuffer(name.get(), usage, size);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(final Supplier<String> name, final int usage, final ByteBuffer data) {
        // The buffer is sized to the data's remaining bytes and filled through a fresh encoder.
        // Because that upload sends a duplicate, the caller's buffer position stays as it was.
        final GpuBuffer buffer = this.createBuffer(name, usage, data.remaining());
        this.createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer;
    }
    public GpuTexture createTexture(final String name, final int usage, final GpuFormat format, final int width, final int height, final int depth, final int levels) {
        // Only the 2D-array usage bit selects createArray, which is the only path that also
        // receives the level count.
        return (usage & GpuTexture.USAGE_TEXTURE_2D_ARRAY) != 0
                ? GpuTexture.createArray(format, width, height, depth, levels)
                : GpuTexture.create(format, width, height, depth, false);
    }

    public GpuTextureView createTextureView(final GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuSampler createSampler(final AddressMode s, final AddressMode t, final FilterMode min, final FilterMode mag, final int anisotropy, final OptionalDouble lod) {
        return new GpuSampler(s, t, AddressMode.CLAMP_TO_EDGE, min, mag);
    }
}
