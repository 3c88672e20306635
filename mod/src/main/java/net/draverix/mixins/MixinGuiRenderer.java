/*
 * Adds two physics renderers to the GUI's picture-in-picture registry when the GUI renderer is
 * built, and resets every resettable renderer before each picture-in-picture preparation. The
 * registry is the builder's immutable map, keyed by render state class, so a state class can
 * appear only once.
 */
package net.draverix.mixins;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import net.draverix.physics.settings.gui.GuiPhysicsCustomRenderer;
import net.draverix.physics.settings.gui.GuiPhysicsEntityRenderer;
import net.draverix.physics.settings.gui.RendererReset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(GuiRenderer.class)
public class MixinGuiRenderer {

    @Shadow
    @Final
    private Map<Class<? extends PictureInPictureRenderState>, PictureInPictureRenderer<?>> pictureInPictureRenderers;

    /**
     * Runs right before buildOrThrow, so the two entries end up in the immutable map.
     * CAPTURE_FAILSOFT skips the injection with a warning if the locals do not match, and
     * buildOrThrow fails on a duplicate key.
     */
    @Inject(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/google/common/collect/ImmutableMap$Builder;buildOrThrow()Lcom/google/common/collect/ImmutableMap;"
            ),
            locals = LocalCapture.CAPTURE_FAILSOFT
    )
    private void physicsmod$addPhysicsRenderer(
            GuiRenderState renderState,
            FeatureRenderDispatcher featureRenderDispatcher,
            List<PictureInPictureRenderer<?>> pictureInPictureRenderers,
            CallbackInfo ci,
            ImmutableMap.Builder<Class<? extends PictureInPictureRenderState>, PictureInPictureRenderer<?>> builder
    ) {
        GuiPhysicsEntityRenderer entityRenderer = new GuiPhysicsEntityRenderer(
                Minecraft.getInstance().getEntityRenderDispatcher()
        );
        // Keyed by the renderer's own render state class, so GUI states of that class are sent to
        // this renderer.
        builder.put(entityRenderer.getRenderStateClass(), entityRenderer);

        GuiPhysicsCustomRenderer customRenderer = new GuiPhysicsCustomRenderer();
        builder.put(customRenderer.getRenderStateClass(), customRenderer);
    }

    @Inject(
            at = @At("HEAD"),
            method = "preparePictureInPicture"
    )
    private void physicsmod$resetTexture(CallbackInfo info) {
        // Every registered renderer implementing RendererReset is reset before preparation, and
        // others are left alone.
        for (PictureInPictureRenderer<?> pictureRenderer : pictureInPictureRenderers.values()) {
            if (pictureRenderer instanceof RendererReset rendererExtension) {
                rendererExtension.reset();
            }
        }
    }
}
