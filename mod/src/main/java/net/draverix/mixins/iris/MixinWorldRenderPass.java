/*
 * Stops Iris from replacing the pipeline of a world render pass when its backend is an Iris
 * pipeline whose shader name starts with physics_; such a pass keeps the pipeline it was given.
 */
package net.draverix.mixins.iris;

import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import net.irisshaders.iris.pipeline.IrisRenderPipeline;
import net.irisshaders.iris.pipeline.WorldRenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(WorldRenderPass.class)
public abstract class MixinWorldRenderPass {
	@Inject(method = "overridePipeline", at = @At("HEAD"), cancellable = true)
	private void physicsmod$keepCustomShader(
		FrontendRenderPipeline pipeline,
		CallbackInfoReturnable<FrontendRenderPipeline> info
	) {
		// A backend that is not an IrisRenderPipeline, or whose shader lacks the physics_ prefix,
		// goes through Iris's normal override.
		if (!((Object) pipeline.backendRenderPipeline() instanceof IrisRenderPipeline iris)
			|| !iris.shader().getName().startsWith("physics_")) {
			return;
		}

		info.setReturnValue(pipeline);
	}
}
