// Stand-in for the game's render device: checks creation arguments and keeps resources in memory.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

public class FrontendGpuDevice implements GpuDevice {
    @Override
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        verifyTextureCreationArgs(usage, width, height, depthOrLayers, mipLevels);
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    protected void verifyTextureCreationArgs(int usage, int width, int height, int depthOrLayers, int mipLevels) {
        if (width < 1 || height < 1 || depthOrLayers < 1)
            throw new IllegalArgumentException("Texture dimensions must be positive");
        int maxMipLevels = 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
        if (mipLevels < 1 || mipLevels > maxMipLevels)
            throw new IllegalArgumentException("mipLevels must be between 1 and " + maxMipLevels);
    }
}
