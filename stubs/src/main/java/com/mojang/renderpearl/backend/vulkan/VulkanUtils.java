// Stand-in for the game's Vulkan backend: failing Vulkan results end the game.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VK10;

public final class VulkanUtils {
    private VulkanUtils() {
    }

    public static void crashIfFailure(VulkanDevice device, int result, String message) {
        if (result != VK10.VK_SUCCESS) throw new IllegalStateException(message + " (Vulkan result " + result + ")");
    }
}
