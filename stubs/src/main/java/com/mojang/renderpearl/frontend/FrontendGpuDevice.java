// Stand-in for the game's render device: checks creation arguments and keeps resources in memory.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.opengl.GlCommandEncoder;
import com.mojang.renderpearl.backend.opengl.GlDevice;

public class FrontendGpuDevice implements GpuDevice {
    /** The backend: an OpenGL device creates real OpenGL objects; any other keeps resources in memory. */
    public final GpuDeviceBackend backend;

    public FrontendGpuDevice() {
        this(new GpuDeviceBackend() {
        });
    }

    public FrontendGpuDevice(GpuDeviceBackend backend) {
        this.backend = backend;
    }

    @Override
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        verifyTextureCreationArgs(usage, width, height, depthOrLayers, mipLevels);
        if (backend instanceof GlDevice gl)
            return gl.createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    /**
     * Render passes from every encoder this device makes go into this one list, in the order they
     * are added, which renderPasses() returns.
     */
    private final List<RenderPass> renderPasses = new ArrayList<>();
    /**
     * Fixed here: the device info is made once with false and never changes.
     */
    private final DeviceInfo deviceInfo = new DeviceInfo(false);

    @Override
    public CommandEncoder createCommandEncoder() {
        if (backend instanceof GlDevice) return new GlCommandEncoder(renderPasses::add);
        return new CommandEncoder(renderPasses::add);
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        if (size < 0) throw new IllegalArgumentException("Buffer size must not be negative");
        if (backend instanceof GlDevice gl) return gl.createBuffer(label.get(), usage, size);
        return new GpuBuffer(label.get(), usage, size);
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        // The absolute get copies the bytes without moving data's position, so with an OpenGL
        // backend the duplicate still holds every byte for the write through the mapped view.
        GpuBuffer buffer = createBuffer(label, usage, data.remaining());
        data.get(data.position(), buffer.bytes());
        if (backend instanceof GlDevice) {
            try (GpuBufferSlice.MappedView view = buffer.slice().map(false, true)) {
                view.data().put(data.duplicate());
            }
        }
        return buffer;
    }

    @Override
    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
            FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        // Here maxAnisotropy and maxLod are ignored, and the OpenGL sampler is built from the four
        // modes alone.
        if (backend instanceof GlDevice gl) return gl.createSampler(addressModeU, addressModeV, minFilter, magFilter);
        return new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, false);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** Host side: the render passes created so far, in order. */
    public List<RenderPass> renderPasses() {
        return renderPasses;
    }

    protected void verifyTextureCreationArgs(int usage, int width, int height, int depthOrLayers, int mipLevels) {
        if (width < 1 || height < 1 || depthOrLayers < 1)
            throw new IllegalArgumentException("Texture dimensions must be positive");
        int maxMipLevels = 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
        if (mipLevels < 1 || mipLevels > maxMipLevels)
            throw new IllegalArgumentException("mipLevels must be between 1 and " + maxMipLevels);
    }
}
