/*
 * Hooks Physics Mod geometry into the Iris shadow pass. Just before the feature dispatcher
 * prepares its frame, the main renderer is moved to the shadow view, prepares cutout and cloth
 * data, and submits dynamic cloth into the shadow node storage. When the features are drawn, that
 * geometry is rendered into the same render pass first, under the ENTITIES phase. After
 * renderShadows returns, the main camera position and the stored matrices are put back.
 */
package net.draverix.mixins.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.draverix.compat.Iris;
import net.draverix.physics.PhysicsMod;
import net.draverix.render.MainRenderer;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPhase;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(ShadowRenderer.class)
public class MixinIrisShadowRenderer {

	@Shadow @Final private SubmitNodeStorage submitNodeStorage;

	@Shadow @Final private IrisRenderingPipeline pipeline;

	@Shadow @Final private boolean shouldRenderTranslucent;

	@Inject(method = "renderShadowPass", require = 1,
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher;prepareFrame(Lnet/minecraft/client/renderer/SubmitNodeStorage;)Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;"))
	private void physicsmod$prepareShadowGeometry(LevelRendererAccessor levelRenderer,
		Camera playerCamera, CameraRenderState renderState, boolean wasRenderingShadows, CallbackInfo info) {
		// Only level renderers that also implement the mod's LevelRendererAccessor provide the
		// level and MainRenderer; any other renderer, or a null level, skips the shadow setup.
		if(!(levelRenderer instanceof net.draverix.minecraft.LevelRendererAccessor accessor)) return;
		ClientLevel level = accessor.physicsmod$getLevel();
		if (level == null) return;

		MainRenderer renderer = accessor.physicsmod$getMainRenderer();
		// The camera and shadow matrices are set before the prepare calls, so they work from the
		// shadow view; physicsmod$restoreMainCamera undoes this once renderShadows returns.
		renderer.setCameraPosition(playerCamera.position());
		Iris.setShadowMatrices(renderer);
		renderer.prepareMainRendering(level, ChunkSectionLayer.CUTOUT);
		renderer.prepareStaticCloth(level);
		// Dynamic cloth is submitted into submitNodeStorage before prepareFrame reads that
		// storage, so it is part of the frame the dispatcher prepares.
		renderer.renderDynamicCloth(level, ShadowRenderer.MODELVIEW, submitNodeStorage);
	}

	@WrapOperation(method = "renderShadowPass", require = 1,
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher;renderAllFeatures(Lcom/mojang/renderpearl/api/commands/RenderPass;Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;)V"))
	private void physicsmod$drawShadowGeometry(RenderPass renderPass,
		FeatureRenderDispatcher.PreparedFrame frame, Operation<Void> original,
		@Local(argsOnly = true) LevelRendererAccessor levelRenderer) {
		// Without the mod's accessor, the original feature draw still runs unchanged.
		if(!(levelRenderer instanceof net.draverix.minecraft.LevelRendererAccessor accessor)) {
			original.call(renderPass, frame);
			return;
		}
		ClientLevel level = accessor.physicsmod$getLevel();
		if (level != null) {
			MainRenderer renderer = accessor.physicsmod$getMainRenderer();
			// The previous phase is saved and put back in finally, so Iris resumes its own phase
			// even if a physics draw throws.
			WorldRenderingPhase previousPhase = pipeline.getPhase();
			try {
				// Physics geometry is drawn while the pipeline reports the ENTITIES phase.
				pipeline.setPhase(WorldRenderingPhase.ENTITIES);
				renderer.renderAll(level, ChunkSectionLayer.CUTOUT, renderPass);
				renderer.renderStaticCloth(level, renderPass);
			} finally {
				pipeline.setPhase(previousPhase);
			}
		}
		// The original feature draw runs after the physics geometry, into the same render pass,
		// whether or not a level was found.
		original.call(renderPass, frame);
	}

	@Inject(method = "renderShadowPass", require = 1,
		at = @At(value = "INVOKE",
			target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;copyPreTranslucentDepth(Lnet/irisshaders/iris/mixin/LevelRendererAccessor;)V",
			shift = At.Shift.AFTER))
	private void physicsmod$renderWaterShadows(
		LevelRendererAccessor levelRenderer,
		Camera playerCamera,
		CameraRenderState renderState,
		boolean wasRenderingShadows,
		CallbackInfo info
	) {

	}

	/**
	 * Runs when renderShadows returns. It takes the camera position from the main render state and
	 * the view and projection matrices the MainRenderer stored, undoing the shadow setup from
	 * physicsmod$prepareShadowGeometry.
	 */
	@Inject(at = @At("RETURN"), method = "renderShadows", require = 1)
	private void physicsmod$restoreMainCamera(
		LevelRendererAccessor levelRenderer,
		Camera playerCamera,
		CameraRenderState renderState,
		CallbackInfo info
	) {
		if(!(levelRenderer instanceof net.draverix.minecraft.LevelRendererAccessor accessor)) return;
		MainRenderer renderer = accessor.physicsmod$getMainRenderer();
		renderer.setCameraPosition(renderState.pos);
		renderer.setViewAndProjectionMatrix(
			renderer.getStoredViewMatrix(),
			renderer.getStoredProjectionMatrix()
		);
	}

	@Inject(at = @At("HEAD"), method = "extractVisibleEntities")
	private void physicsmod$enableClothRendererStart(Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState levelRenderState, CallbackInfo ci) {
		// Clears the shared static flag while shadow entity extraction runs; the RETURN hook below
		// sets it back to true.
		PhysicsMod.clothSkipRenderQueue = false;
	}

	@Inject(at = @At("RETURN"), method = "extractVisibleEntities")
	private void physicsmod$enableClothRendererEnd(Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState levelRenderState, CallbackInfo ci) {
		PhysicsMod.clothSkipRenderQueue = true;
	}

	@SuppressWarnings("unused")
	private static String physicsmod$waterShadowsLabel() {
		return "Physics Mod Water Shadows";
	}

}
