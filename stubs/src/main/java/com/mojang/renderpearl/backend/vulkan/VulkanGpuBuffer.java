// Stand-in for the game's Vulkan backend: a buffer with its Vulkan handle.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class VulkanGpuBuffer extends GpuBuffer {
    private final long buffer;

    public VulkanGpuBuffer(String label, int usage, int size, long buffer) {
        super(label, usage, size);
        this.buffer = buffer;
    }

    public long vkBuffer() {
        return buffer;
    }
}
