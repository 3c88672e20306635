/*
 * After Iris finishes level rendering, draws Physics Mod fire and volumetric smoke on top of the
 * final image, but only while Iris.isExtending() reports true.
 */
package net.draverix.mixins.smoke;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.Optional;

import net.draverix.compat.Iris;
import net.draverix.minecraft.LevelRendererAccessor;
import net.draverix.render.MainRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPassLayouts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(IrisRenderingPipeline.class)
public class MixinFinalPassRenderer {
	/**
	 * RETURN injection, so the smoke is drawn after all of Iris's own finalization.
	 */
	@Inject(at = @At("RETURN"), method = "finalizeLevelRendering", cancellable = true)
	private void physicsmod$renderVolumetricSmoke(CallbackInfo ci) {
		if (Iris.isExtending()) {
			MainRenderer mainRenderer = ((LevelRendererAccessor) Minecraft.getInstance().levelRenderer).physicsmod$getMainRenderer();
			// Preparation takes the current extracted level and has to come before the pass that
			// renders it.
			mainRenderer.prepareVolumetricSmoke(Minecraft.getInstance().levelExtractor.level);
			// The pass targets only the main render target's colour view, with no depth
			// attachment; try-with-resources closes the pass once the smoke is recorded.
			try (RenderPass finalPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Physics Fire And Volumetric Smoke (Iris)", RenderPassLayouts.COLOR_ONLY, Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView(), Optional.empty())) {
				mainRenderer.renderVolumetricSmoke(finalPass);
			}
		}
	}
}
