// Stand-in for the game's Vulkan backend: a command encoder.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.commands.CommandEncoder;

public class VulkanCommandEncoder extends CommandEncoder {
    private org.lwjgl.vulkan.VkCommandBuffer objectInitCommandBuffer;
}
