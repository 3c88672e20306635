/*
 * Sets the Vulkan tessellation patch control points to four when the pipeline's world state uses
 * the ocean vertex format, matching the OpenGL glPatchParameteri change.
 */
package net.draverix.mixins.iris;

import com.llamalad7.mixinextras.sugar.Local;

import net.draverix.compat.Iris;
import net.irisshaders.iris.vulkan.VulkanGraphicsPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(VulkanGraphicsPipeline.class)
public abstract class MixinVulkanGraphicsPipeline {
	@ModifyArg(method = "<init>",
		at = @At(
			value = "INVOKE",
			target = "Lorg/lwjgl/vulkan/VkPipelineTessellationStateCreateInfo;patchControlPoints(I)Lorg/lwjgl/vulkan/VkPipelineTessellationStateCreateInfo;"
		),
		index = 0
	)
	private int physicsmod$quadPatches(int original, @Local(argsOnly = true) VulkanGraphicsPipeline.WorldState world) {
		// A null world state, or any other format list, keeps the value Iris passed in.
		return world != null && Iris.isOceanFormat(world.vertexFormats()) ? 4 : original;
	}
}
