// Stand-in for the game's Vulkan backend: a texture view with its Vulkan image view.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class VulkanGpuTextureView extends GpuTextureView {
    private final long imageView;

    public VulkanGpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels, long imageView) {
        super(texture, baseMipLevel, mipLevels);
        this.imageView = imageView;
    }

    public long vkImageView() {
        return imageView;
    }
}
