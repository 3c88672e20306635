// Stand-in for the game's Vulkan backend: the logical device, its command encoders and its graphics queue.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkQueue;

public class VulkanDevice implements GpuDeviceBackend {
    private final VkDevice device;
    private final Queue graphicsQueue;

    public VulkanDevice(VkDevice device, VkQueue graphicsQueue) {
        this.device = device;
        this.graphicsQueue = new Queue(graphicsQueue);
    }

    public VkDevice vkDevice() {
        return device;
    }

    /**
     * Each call here returns a new encoder whose object-init command buffer is never set.
     */
    public VulkanCommandEncoder createCommandEncoder() {
        return new VulkanCommandEncoder();
    }

    public Queue graphicsQueue() {
        return graphicsQueue;
    }

    public record Queue(VkQueue queue) {
        public void waitIdle() {
            VK10.vkQueueWaitIdle(queue);
        }
    }
}
