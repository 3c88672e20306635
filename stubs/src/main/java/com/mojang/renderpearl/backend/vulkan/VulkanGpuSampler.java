// Stand-in for the game's Vulkan backend: a sampler with its Vulkan handle.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class VulkanGpuSampler extends GpuSampler {
    private final long sampler;

    /**
     * Takes a ready sampler handle; nothing is created here.
     */
    public VulkanGpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
            long sampler) {
        super(addressModeU, addressModeV, minFilter, magFilter, false);
        this.sampler = sampler;
    }

    public long vkSampler() {
        return sampler;
    }
}
