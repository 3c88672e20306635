/*
 * Drives one MainRenderer through each frame of the world renderer, so physics cloth, snow, ocean,
 * liquids, fire and smoke are drawn alongside vanilla geometry. When render starts, the renderer
 * gets the camera position and view matrix. Entity submission adds dynamic cloth. Main-pass setup
 * refreshes the matrices and prepares cutout, static cloth and ocean geometry, which is then drawn
 * in the solid pass when Sodium is present (the ocean otherwise with the liquids). Liquids are
 * prepared before the order-independent transparency stage and drawn after the translucent features
 * or in the stages of order-independent transparency, and smoke gets its own colour pass at the
 * outline stage. The MainRenderer
 * lives as long as this level renderer and is destroyed when it closes.
 */
package net.draverix.mixins;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import net.draverix.compat.Iris;
import net.draverix.compat.Optifine;
import net.draverix.config.ConfigClient;
import net.draverix.minecraft.ChunkSectionsToRenderExtension;
import net.draverix.minecraft.LevelRendererAccessor;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.smoke.fire.MobFireRenderCollector;
import net.draverix.render.MainRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.RenderPassLayouts;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRenderer.class, priority = 1100)
public class MixinLevelRenderer implements LevelRendererAccessor {
    /**
     * Read in the outline hook to take the camera's projection matrix for volumetric smoke.
     */
    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    @Shadow
    @Final
    private LevelTargetBundle targets;

    /**
     * Owned by this level renderer: it is created with it, destroyed in the close hook, and handed
     * out through physicsmod$getMainRenderer.
     */
    @Unique
    private MainRenderer physicsmod$mainRenderer = new MainRenderer();

    /**
     * Links the returned chunk list back to this renderer so later chunk drawing can reach the
     * MainRenderer. The cast only works if ChunkSectionsToRender also implements
     * ChunkSectionsToRenderExtension.
     */
    @Inject(at = @At("RETURN"), method = "prepareChunkRenders")
    private void physicsmod$linkChunkRenders(Matrix4fc pose, boolean updateTranslucency, CallbackInfoReturnable<ChunkSectionsToRender> info) {
        ((ChunkSectionsToRenderExtension) info.getReturnValue()).physicsmod$setRenderer(this);
    }

    /**
     * The indirect path builds its own chunk list, so it needs the same link as the direct path
     * above.
     */
    @Inject(at = @At("RETURN"), method = "prepareChunkRendersIndirect")
    private void physicsmod$linkIndirectChunkRenders(Matrix4fc frustumMatrix, boolean updateTranslucency, CallbackInfoReturnable<ChunkSectionsToRender> info) {
        ((ChunkSectionsToRenderExtension) info.getReturnValue()).physicsmod$setRenderer(this);
    }


    /**
     * Rewrites the second boolean parameter of render (ordinal 1) before the body runs. With
     * require = 1, loading fails if that parameter can't be matched.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 1)
    private boolean physicsmod$preserveDepthForShaderpackEffects(boolean usesSeparateEntityDepth) {
        // Because && binds tighter than ||, an incoming true is kept as is. Otherwise the result
        // is true only with Iris present, a shader pack extending it, and at least one fire or
        // smoke effect on. For example, false in, with Iris extending and only pixelated smoke
        // enabled, gives true.
        return usesSeparateEntityDepth || StarterClient.iris() && Iris.isExtending()
            && (
                ConfigClient.areAnyFireVfxEnabled()
                || ConfigClient.areVolumetricSmokePhysicsEnabled()
                || ConfigClient.arePixelatedSmokeEnabled()
            );
    }

    /**
     * Runs before vanilla render. The order matters: the frame is begun first, the fire collector
     * is reset to the camera position, and then the view and projection are stored so that the
     * combined matrix built last, and the frame's drawing, use this frame's camera.
     */
    @Inject(at = @At("HEAD"), method = "render")
    private void physicsmod$grabViewMatrix(GraphicsResourceAllocator resources, boolean renderBlockOutline, CameraRenderState cameraState, GpuBufferSlice fogBuffer, boolean usesSeparateEntityDepth, CallbackInfo ci) {
        physicsmod$mainRenderer.beginLevelRender();
        MobFireRenderCollector.beginFrame(cameraState.pos);
        physicsmod$mainRenderer.storeViewMatrix(cameraState.viewRotationMatrix);
        physicsmod$mainRenderer.storeProjectionMatrix(cameraState.projectionMatrix);
        physicsmod$mainRenderer.setCameraPosition(cameraState.pos);
        physicsmod$mainRenderer.setViewAndProjectionMatrix(physicsmod$mainRenderer.getStoredViewMatrix(), physicsmod$mainRenderer.getStoredProjectionMatrix());
    }

    @Inject(at = @At("TAIL"), method = "submitEntities")
    private void physicsmod$renderEntities(PoseStack poseStack, LevelRenderState levelState, SubmitNodeCollector nodeCollector, CallbackInfo ci) {
        // Runs after vanilla has submitted its entities. Cloth is queued into the level renderer's
        // own submit storage with an identity matrix, so the incoming poseStack adds no transform.
        physicsmod$mainRenderer.renderDynamicCloth(Minecraft.getInstance().levelExtractor.level, MainRenderer.IDENTITY_4_BY_4, Minecraft.getInstance().levelRenderer.submitNodeStorage);
    }

    @Inject(at = @At("HEAD"), method = "addMainPass")
    private void physicsmod$setMatrices(FrameGraphBuilder frameGraphBuilder, FeatureRenderDispatcher.PreparedFrame preparedCollection, GpuBufferSlice fogBuffer, ChunkSectionsToRender chunkSectionsToRender, boolean translucent, CallbackInfo info) {
        // Rebuilds the view-projection matrix from the stored matrices, so the snow world gets
        // this frame's value.
        physicsmod$mainRenderer.setViewAndProjectionMatrix(physicsmod$mainRenderer.getStoredViewMatrix(), physicsmod$mainRenderer.getStoredProjectionMatrix());
        ClientLevel level = Minecraft.getInstance().levelExtractor.level;
        // The snow world is updated only when a level is loaded.
        if (level != null) {
            PhysicsMod physicsMod = PhysicsMod.getInstance(level);
            physicsMod.getPhysicsWorld().getSnowWorld().viewProjection.set(physicsmod$mainRenderer.getViewProjectionMatrix());
        }
        ClientLevel extractLevel = Minecraft.getInstance().levelExtractor.level;
        physicsmod$mainRenderer.setViewAndProjectionMatrix(physicsmod$mainRenderer.getStoredViewMatrix(), physicsmod$mainRenderer.getStoredProjectionMatrix());
        // The cutout and static-cloth data prepared here are drawn in the executeSolid hook
        // through renderAll and renderStaticCloth. The ocean is prepared against the translucent
        // layer.
        physicsmod$mainRenderer.prepareMainRendering(extractLevel, ChunkSectionLayer.CUTOUT);
        physicsmod$mainRenderer.prepareStaticCloth(extractLevel);
        physicsmod$mainRenderer.prepareOcean(extractLevel, ChunkSectionLayer.TRANSLUCENT);
    }

    /**
     * Holds a replacement pass while executeClassicTransparency runs. The wrapper below resets it
     * to null before the call and closes whatever is left afterwards.
     */
    @Unique
    private RenderPass physicsmod$classicReplacementPass;

    /**
     * Injects just before vanilla executes its solid features, so the mod's geometry is drawn into
     * the same renderPass.
     */
    @Inject(
        method = "executeSolid",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;executeSolid(Lcom/mojang/renderpearl/api/commands/RenderPass;)V"),
        require = 1
    )
    private void physicsmod$renderSodiumSolids(ChunkSectionsToRender chunkSectionsToRender, ChunkSectionsToRender.ImprovedFogTextures improvedFogTextures, FeatureRenderDispatcher.PreparedFrame preparedCollection, RenderPass renderPass, boolean translucent, CallbackInfo info) {
        // Without Sodium, nothing is drawn here.
        if (!StarterClient.sodium) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().levelExtractor.level;
        if (level == null) {
            return;
        }

        // During an Iris shadow pass, shadow matrices and the entity pipeline are set before
        // drawing, so the same geometry also lands in the shadow map.
        if (StarterClient.iris() && Iris.isShadowPass()) {
            Iris.setShadowMatrices(physicsmod$mainRenderer);
            Iris.setRenderingPipelineToEntities(physicsmod$mainRenderer);
        }
        physicsmod$mainRenderer.renderAll(level, ChunkSectionLayer.CUTOUT, renderPass);
        physicsmod$mainRenderer.renderStaticCloth(level, renderPass);
    }

    @WrapMethod(method = "executeClassicTransparency")
    private void physicsmod$closeClassicReplacement(ChunkSectionsToRender chunkSectionsToRender, ChunkSectionsToRender.ImprovedFogTextures improvedFogTextures, FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderPass renderPass, boolean translucent, Operation<Void> original) {
        // Saving the previous value lets a nested call restore the outer pass. The finally block
        // closes any replacement and restores state even if the original method throws.
        RenderPass previous = physicsmod$classicReplacementPass;
        physicsmod$classicReplacementPass = null;
        try {
            original.call(chunkSectionsToRender, improvedFogTextures, preparedFrame, renderPass, translucent);
        } finally {
            RenderPass replacement = physicsmod$classicReplacementPass;
            physicsmod$classicReplacementPass = previous;
            if (replacement != null) {
                replacement.close();
            }
        }
    }

    @WrapOperation(
        method = "executeClassicTransparency",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;executeTranslucent(Lcom/mojang/renderpearl/api/commands/RenderPass;)V")
    )
    private void physicsmod$renderWaterAfterTranslucentFeatures(FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderPass originalPass, Operation<Void> original, @Local(argsOnly = true) LocalRef<RenderPass> renderPassRef) {
        // Vanilla translucent features are drawn first with the original, unchanged pass.
        original.call(preparedFrame, originalPass);
        physicsmod$mainRenderer.renderAll(physicsmod$getLevel(), ChunkSectionLayer.TRANSLUCENT, originalPass);
    }

    /**
     * Liquid data for the translucent layer is prepared before the OIT method body runs.
     */
    @Inject(at = @At("HEAD"), method = "executeOit")
    private void physicsmod$prepareOitLiquids(ChunkSectionsToRender chunkSectionsToRender, FeatureRenderDispatcher.PreparedFrame prepared, boolean oit, CallbackInfo ci) {
        ClientLevel level = Minecraft.getInstance().levelExtractor.level;
        physicsmod$mainRenderer.prepareLiquids(level, ChunkSectionLayer.TRANSLUCENT);
    }

    @WrapOperation(
        method = "executeOit",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;renderLayers([Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;Lcom/mojang/renderpearl/api/textures/GpuSampler;Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender$ImprovedFogTextures;ZLnet/minecraft/client/renderer/oit/OitStage;Z)V"),
        require = 1
    )
    private void physicsmod$renderLiquidsInOit(ChunkSectionsToRender chunkSectionsToRender,
                                               ChunkSectionLayer[] layers,
                                               GpuSampler blockSampler,
                                               RenderPass oitRenderPass,
                                               GpuTextureView colorTexture,
                                               GpuTextureView depthTexture,
                                               ChunkSectionsToRender.ImprovedFogTextures fogTextures,
                                               boolean translucent,
                                               OitStage oitStage,
                                               boolean writeContributors,
                                               Operation<Void> original) {
        // All arguments are forwarded unchanged to the original renderLayers call.
        original.call(chunkSectionsToRender, layers, blockSampler, oitRenderPass, colorTexture, depthTexture, fogTextures, translucent, oitStage, writeContributors);
        physicsmod$mainRenderer.renderAllOit(physicsmod$getLevel(), oitRenderPass, oitStage);
    }

    @Inject(at = @At("HEAD"), method = "executeOutline")
    private void physicsmod$renderVolumetricSmokeNoOIT(FeatureRenderDispatcher.PreparedFrame prepared, CallbackInfo ci) {
        // Skipped while an Iris shader pack extends rendering or Optifine shaders are active, so
        // no extra smoke pass is drawn then.
        if ((StarterClient.iris() && Iris.isExtending()) || (StarterClient.optifabric && Optifine.isUsingShadersNoInternal())) {
            return;
        }

        physicsmod$mainRenderer.prepareVolumetricSmoke(Minecraft.getInstance().levelExtractor.level, levelRenderState.cameraRenderState.projectionMatrix);
        // Opens a colour-only pass on the main target with no depth attachment. Try-with-resources
        // closes it after drawing, even if drawing throws.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Physics Fire And Volumetric Smoke",
                RenderPassLayouts.COLOR_ONLY,
                Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView(),
                Optional.empty()
        )) {
            physicsmod$mainRenderer.renderVolumetricSmoke(renderPass);
        }
    }

    @Inject(at = @At("HEAD"), method = "close")
    private void physicsmod$close(CallbackInfo ci) {
        // Runs before vanilla close, so the mod's GPU resources are released while the level
        // renderer is still intact.
        physicsmod$mainRenderer.destroy();
	}

	@Override
	public MainRenderer physicsmod$getMainRenderer() {
		return physicsmod$mainRenderer;
	}

	@Override
	public ClientLevel physicsmod$getLevel() {
		// Returns the level currently held by the level extractor, which may be null when no world
		// is loaded.
		return Minecraft.getInstance().levelExtractor.level;
	}

}
