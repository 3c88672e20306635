// Stand-in for the game's render device API: creates textures, views and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

public interface GpuDevice {
    GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels);

    default GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return createTexture(() -> label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    GpuTextureView createTextureView(GpuTexture texture);

    GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);

    CommandEncoder createCommandEncoder();

    GpuBuffer createBuffer(Supplier<String> label, int usage, int size);

    GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

    GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
            int maxAnisotropy, OptionalDouble maxLod);

    DeviceInfo getDeviceInfo();
}
