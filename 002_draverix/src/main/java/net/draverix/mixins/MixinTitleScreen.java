/*
 * Extends class_442 in two places: its static preloadResources future is widened so it also waits
 * for the mod's GUI and fire textures, each requested through method_18168 on the same executor,
 * and at the end of init a switch to QuickSetupScreen is scheduled while
 * ConfigClient.shouldShowQuickSetup() holds.
 */
package net.draverix.mixins;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.settings.QuickSetupScreen;
import net.draverix.physics.settings.ux.GUIResources;
import net.minecraft.class_1060;
import net.minecraft.class_310;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_442.class)
public class MixinTitleScreen {
    @Inject(method = "preloadResources",
            at = @At(value = "RETURN"),
            cancellable = true)
    private static void preloadResources(class_1060 textureManager, Executor executor, CallbackInfoReturnable<CompletableFuture<Void>> info) {
        // At RETURN this is the future the original method built; keeping it inside the combined
        // future means callers still wait for the original loads.
        CompletableFuture<Void> result = info.getReturnValue();
        // allOf completes only after every listed future completes, and completes exceptionally if
        // any of them does.
        result = CompletableFuture.allOf(result,
                textureManager.method_18168(GUIResources.PARALLAX_BLOCKS_BACKGROUND, executor),
                textureManager.method_18168(GUIResources.PARALLAX_BLOCKS_CLOUDS, executor),
                textureManager.method_18168(GUIResources.PARALLAX_BLOCKS_RUBBLE, executor),
                textureManager.method_18168(GUIResources.ARROW, executor),
                textureManager.method_18168(GUIResources.EDIT_TEXTURE, executor),
                textureManager.method_18168(GUIResources.REMOVE_TEXTURE, executor),
                textureManager.method_18168(GUIResources.BACKGROUND_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_COMPACT_MASK_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_COMPACT_MOTION_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_TALL_MASK_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_TALL_MOTION_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_FLOW_NOISE_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_DISTORTION_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_DISSOLVE_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_COLOR_GRADIENT_TEXTURE, executor),
                textureManager.method_18168(PhysicsMod.FIRE_EMBER_MASK_TEXTURE, executor)
        );
        // Setting the return value needs cancellable = true; callers receive the combined future.
        info.setReturnValue(result);
    }

    @Inject(method = "init",
            at = @At(value = "TAIL"))
    private void init(CallbackInfo info) {
        // The cast goes through Object because the mixin class is not a class_442 subtype at
        // compile time.
        class_442 screen = (class_442) (Object) this;
        // Skips scheduling entirely when quick setup is off.
        if (!ConfigClient.shouldShowQuickSetup()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        mc.method_18858(() -> {
            // Both conditions are checked again because the lambda runs when method_18858 invokes
            // it, by which point field_1755 may hold another screen or the setting may have
            // changed.
            if (mc.field_1755 == screen && ConfigClient.shouldShowQuickSetup()) {
                mc.method_1507(new QuickSetupScreen(screen, true));
            }
        });
    }
}
