/*
 * Hooks the level renderer's frame so the physics renderer draws alongside vanilla terrain. At the
 * head of render it starts the frame and records the camera, and the addMainPass hook refreshes
 * the matrices, hands the view-projection to the snow world and prepares cutout, static cloth and
 * ocean geometry. Later hooks in the same frame draw that prepared geometry inside vanilla passes,
 * and liquids are prepared before OIT. Volumetric smoke gets its own pass before the outline. One
 * MainRenderer per LevelRenderer holds the state that all hooks share, and it is destroyed when
 * the level renderer closes.
 */
package net.draverix.mixins;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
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
import net.draverix.minecraft.ChunkSectionsToRenderExtension;
import net.draverix.minecraft.LevelRendererAccessor;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.smoke.fire.MobFireRenderCollector;
import net.draverix.render.MainRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRenderer.class, priority = 1100)
public class MixinLevelRenderer implements LevelRendererAccessor {

    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    /**
     * Created together with the LevelRenderer and destroyed in the close hook;
     * physicsmod$getMainRenderer exposes this same instance to other code.
     */
    @Unique
    private MainRenderer physicsmod$mainRenderer = new MainRenderer();

    /**
     * Holds a pass opened during executeClassicTransparency; the method wrapper saves and restores
     * it around each call, so a nested call closes only the pass stored during that call.
     */
    @Unique
    private RenderPass physicsmod$classicReplacementPass;

    /**
     * Tags the returned section list with this renderer so code holding only a
     * ChunkSectionsToRender can reach the MainRenderer. The cast requires
     * ChunkSectionsToRenderExtension to be mixed into that class, otherwise it throws
     * ClassCastException.
     */
    @Inject(
            at = @At("RETURN"),
            method = "prepareChunkRenders"
    )
    private void physicsmod$linkChunkRenders(
            Matrix4fc modelViewMatrix,
            boolean respectTranslucentOrder,
            CallbackInfoReturnable<ChunkSectionsToRender> info
    ) {
        ((ChunkSectionsToRenderExtension) info.getReturnValue()).physicsmod$setRenderer(this);
    }

    /**
     * Same link for the indirect preparation path, so sections from either path carry the
     * renderer.
     */
    @Inject(
            at = @At("RETURN"),
            method = "prepareChunkRendersIndirect"
    )
    private void physicsmod$linkIndirectChunkRenders(
            Matrix4fc modelViewMatrix,
            boolean respectTranslucentOrder,
            CallbackInfoReturnable<ChunkSectionsToRender> info
    ) {
        ((ChunkSectionsToRenderExtension) info.getReturnValue()).physicsmod$setRenderer(this);
    }

    @Inject(
            at = @At("HEAD"),
            method = "render"
    )
    private void physicsmod$grabViewMatrix(
            GraphicsResourceAllocator resourceAllocator,
            boolean renderOutline,
            CameraRenderState cameraState,
            GpuBufferSlice terrainFog,
            boolean consistentDepthRequired,
            CallbackInfo info
    ) {
        // Starting the level render and the fire collector's frame comes before any matrix work,
        // and the collector is keyed to this frame's camera position.
        physicsmod$mainRenderer.beginLevelRender();
        MobFireRenderCollector.beginFrame(cameraState.pos);
        physicsmod$mainRenderer.storeViewMatrix(cameraState.viewRotationMatrix);

        physicsmod$mainRenderer.setCameraPosition(cameraState.pos);
        // Only the view rotation is stored here, so the projection half is whatever was last
        // stored in the renderer.
        physicsmod$mainRenderer.setViewAndProjectionMatrix(
                physicsmod$mainRenderer.getStoredViewMatrix(),
                physicsmod$mainRenderer.getStoredProjectionMatrix()
        );
    }

    @Inject(
            at = @At("TAIL"),
            method = "submitEntities"
    )
    private void physicsmod$renderEntities(
            PoseStack poseStack,
            LevelRenderState levelRenderState,
            SubmitNodeCollector submitNodeCollector,
            CallbackInfo info
    ) {
        // Runs after vanilla has submitted entities and feeds cloth into the level renderer's
        // shared submit storage, using the identity matrix rather than the poseStack argument.
        physicsmod$mainRenderer.renderDynamicCloth(
                Minecraft.getInstance().levelExtractor.level,
                MainRenderer.IDENTITY_4_BY_4,
                Minecraft.getInstance().levelRenderer.submitNodeStorage
        );
    }

    @Inject(
            at = @At("HEAD"),
            method = "addMainPass"
    )
    private void physicsmod$setMatrices(
            FrameGraphBuilder frame,
            FeatureRenderDispatcher.PreparedFrame featureFrame,
            GpuBufferSlice terrainFog,
            ChunkSectionsToRender chunkSectionsToRender,
            boolean consistentDepthRequired,
            CallbackInfo info
    ) {
        // The matrices are rebuilt from the stored values before the snow world copies the
        // combined view-projection.
        physicsmod$mainRenderer.setViewAndProjectionMatrix(
                physicsmod$mainRenderer.getStoredViewMatrix(),
                physicsmod$mainRenderer.getStoredProjectionMatrix()
        );

        ClientLevel level = Minecraft.getInstance().levelExtractor.level;
        // Without a loaded level the snow world is not updated.
        if (level != null) {
            PhysicsMod mod = PhysicsMod.getInstance(level);
            mod.getPhysicsWorld().getSnowWorld().viewProjection.set(
                    physicsmod$mainRenderer.getViewProjectionMatrix()
            );
        }

        ClientLevel extractLevel = Minecraft.getInstance().levelExtractor.level;
        physicsmod$mainRenderer.setViewAndProjectionMatrix(
                physicsmod$mainRenderer.getStoredViewMatrix(),
                physicsmod$mainRenderer.getStoredProjectionMatrix()
        );
        // Preparation happens here, at the start of the main pass, so the later executeSolid and
        // transparency hooks only have to draw: cutout, then static cloth, then ocean on the
        // translucent layer.
        physicsmod$mainRenderer.prepareMainRendering(extractLevel, ChunkSectionLayer.CUTOUT);
        physicsmod$mainRenderer.prepareStaticCloth(extractLevel);
        physicsmod$mainRenderer.prepareOcean(extractLevel, ChunkSectionLayer.TRANSLUCENT);
    }

    @Inject(
            at = @At("TAIL"),
            method = "executeSolid"
    )
    private void physicsmod$renderSodiumSolids(
            ChunkSectionsToRender chunkSectionsToRender,
            FeatureRenderDispatcher.PreparedFrame featureFrame,
            RenderPass renderPass,
            CallbackInfo info
    ) {
        // Without Sodium this hook does nothing, and cutout and cloth are not drawn here.
        if (!StarterClient.sodium) {
            return;
        }

        ClientLevel level = Minecraft.getInstance().levelExtractor.level;
        if (level == null) {
            return;
        }

        // During an Iris shadow pass the renderer switches to the shadow matrices and the entity
        // pipeline before drawing, so the geometry lands in the shadow map.
        if (StarterClient.iris() && Iris.isShadowPass()) {
            Iris.setShadowMatrices(physicsmod$mainRenderer);
            Iris.setRenderingPipelineToEntities(physicsmod$mainRenderer);
        }

        // Draws into vanilla's solid render pass after its own solids, reusing that pass instead
        // of opening a new one.
        physicsmod$mainRenderer.renderAll(level, ChunkSectionLayer.CUTOUT, renderPass);
        physicsmod$mainRenderer.renderStaticCloth(level, renderPass);
    }

    @WrapMethod(method = "executeClassicTransparency")
    private void physicsmod$closeClassicReplacement(
            ChunkSectionsToRender chunks,
            FeatureRenderDispatcher.PreparedFrame frame,
            RenderPass pass,
            Operation<Void> original
    ) {
        // The field is cleared for the duration of the wrapped call and restored in finally, so
        // the outer value survives even if the original throws.
        RenderPass previousReplacement = physicsmod$classicReplacementPass;
        physicsmod$classicReplacementPass = null;

        try {
            original.call(chunks, frame, pass);
        } finally {
            RenderPass replacement = physicsmod$classicReplacementPass;
            physicsmod$classicReplacementPass = previousReplacement;

            // Any pass stored during the call is closed here exactly once, after the original
            // transparency work has finished with it.
            if (replacement != null) {
                replacement.close();
            }
        }
    }

    @WrapOperation(
            method = "executeClassicTransparency",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;executeTranslucent(Lcom/mojang/renderpearl/api/commands/RenderPass;)V"
            )
    )
    private void physicsmod$renderWaterAfterTranslucentFeatures(
            FeatureRenderDispatcher.PreparedFrame frame,
            RenderPass pass,
            Operation<Void> original,
            @Local(argsOnly = true) LocalRef<RenderPass> currentPass
    ) {
        // Vanilla's translucent feature drawing runs first, unchanged, with the same frame and
        // pass.
        original.call(frame, pass);

        physicsmod$getLevel();
    }

    @Inject(
            at = @At("HEAD"),
            method = "executeOit"
    )
    private void physicsmod$prepareOitLiquids(
            ChunkSectionsToRender chunkSectionsToRender,
            FeatureRenderDispatcher.PreparedFrame featureFrame,
            CallbackInfo info
    ) {
        ClientLevel extractLevel = Minecraft.getInstance().levelExtractor.level;
        // Liquids for the translucent layer are prepared before OIT records any of its layers.
        physicsmod$mainRenderer.prepareLiquids(extractLevel, ChunkSectionLayer.TRANSLUCENT);
    }

    @WrapOperation(
            method = "executeOit",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;renderLayers([Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;Lcom/mojang/renderpearl/api/textures/GpuSampler;Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender$ImprovedFogTextures;Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"
            ),
            require = 2
    )
    private void physicsmod$renderLiquidsInOit(
            ChunkSectionsToRender chunks,
            ChunkSectionLayer[] layers,
            GpuSampler sampler,
            RenderPass pass,
            GpuTextureView atlas,
            GpuTextureView lightmap,
            ChunkSectionsToRender.ImprovedFogTextures fogTextures,
            RenderPipeline pipeline,
            RenderPipeline multiDrawPipeline,
            Operation<Void> original,
            @Local OitStage stage
    ) {
        // The original layer draw always runs with its arguments untouched. require = 2 makes
        // Mixin fail at load unless at least two renderLayers calls in executeOit are wrapped.
        original.call(chunks, layers, sampler, pass, atlas, lightmap, fogTextures, pipeline, multiDrawPipeline);

        physicsmod$getLevel();
    }

    @Inject(
            at = @At("HEAD"),
            method = "executeOutline"
    )
    private void physicsmod$renderVolumetricSmokeNoOIT(FeatureRenderDispatcher.PreparedFrame featureFrame, CallbackInfo info) {
        // Skipped when an Iris shader pack extends the pipeline or OptiFine shaders are active,
        // and then no smoke is drawn.
        if ((StarterClient.iris() && Iris.isExtending()) || (StarterClient.optifabric && Optifine.isUsingShadersNoInternal())) {
            return;
        }

        ClientLevel extractLevel = Minecraft.getInstance().levelExtractor.level;
        // Uses the projection from this frame's camera render state rather than the projection
        // stored in MainRenderer.
        physicsmod$mainRenderer.prepareVolumetricSmoke(
                extractLevel,
                levelRenderState.cameraRenderState.projectionMatrix
        );

        // The pass targets only the main colour texture with no depth attachment, and
        // try-with-resources closes it even if drawing throws.
        try (
                RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "Physics Fire And Volumetric Smoke",
                        Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView(),
                        Optional.empty()
                )
        ) {
            physicsmod$mainRenderer.renderVolumetricSmoke(renderPass);
        }
    }

    @Inject(
            at = @At("HEAD"),
            method = "close"
    )
    private void physicsmod$close(CallbackInfo info) {
        // Runs at the head of close, so the renderer's resources are released before vanilla tears
        // down its own.
        physicsmod$mainRenderer.destroy();
    }

    @Override
    public MainRenderer physicsmod$getMainRenderer() {
        return physicsmod$mainRenderer;
    }

    @Override
    public ClientLevel physicsmod$getLevel() {
        // Read fresh on every call, so it is null whenever no level is loaded.
        return Minecraft.getInstance().levelExtractor.level;
    }

    private static String physicsmod$getWaterTransparencyName() {
        return "Physics Water And Classic Transparency";
    }
}
