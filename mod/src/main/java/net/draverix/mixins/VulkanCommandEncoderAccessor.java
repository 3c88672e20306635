/*
 * Mixin accessor that exposes VulkanCommandEncoder's objectInitCommandBuffer field as a getter, so
 * mod code can reach that command buffer.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanCommandEncoder.class)
public interface VulkanCommandEncoderAccessor {
    @Accessor("objectInitCommandBuffer")
    VkCommandBuffer physicsmod$getObjectInitCommandBuffer();
}
