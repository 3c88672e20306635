/*
 * Gives each Vulkan shader library a patch vertex count that starts at 3 and can be raised through
 * IrisTessellation. That count replaces the patch control point value in the library's pre-raster
 * lambda.
 */
package net.draverix.mixins.iris;

import net.draverix.compat.IrisTessellation;
import net.irisshaders.iris.vulkan.VulkanGraphicsPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(VulkanGraphicsPipeline.ShaderLibrary.class)
public abstract class MixinVulkanShaderLibrary implements IrisTessellation {
	@Unique
	private int physicsmod$patchVertices = 3;

	@Override
	public void physicsmod$setPatchVertices(int count) {
		physicsmod$patchVertices = count;
	}

	@ModifyArg(method = "lambda$preRaster$0",
		at = @At(
			value = "INVOKE",
			target = "Lorg/lwjgl/vulkan/VkPipelineTessellationStateCreateInfo;patchControlPoints(I)Lorg/lwjgl/vulkan/VkPipelineTessellationStateCreateInfo;"
		),
		index = 0
	)
	private int physicsmod$quadPatches(int original) {
		// Ignores the value Iris passed, so a library whose count was never set always uses 3.
		return physicsmod$patchVertices;
	}
}
