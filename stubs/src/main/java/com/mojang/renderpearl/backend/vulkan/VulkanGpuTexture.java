// Stand-in for the game's Vulkan backend: a texture with its Vulkan image.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class VulkanGpuTexture extends GpuTexture {
    private final long image;

    public VulkanGpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels, long image) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.image = image;
    }

    public long vkImage() {
        return image;
    }
}
