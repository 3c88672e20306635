/*
 * Adds the mod's GUI and fire textures to the title screen's texture registration. It also opens
 * the quick-setup screen after the title screen initialises, when the config asks for it. The
 * screen is opened in a scheduled task, not directly inside init.
 */
package net.draverix.mixins;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.settings.QuickSetupScreen;
import net.draverix.physics.settings.ux.GUIResources;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureProvider2d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public class MixinTitleScreen {

    @Inject(at = @At("RETURN"), method = "registerTextures", cancellable = true)
    private static void physicsmod$registerTextures(TextureManager textureManager, CallbackInfo info) {
        // These run after vanilla's own registrations, and every one uses the plain 2D provider.
        textureManager.registerProvider(GUIResources.PARALLAX_BLOCKS_BACKGROUND, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(GUIResources.PARALLAX_BLOCKS_CLOUDS, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(GUIResources.PARALLAX_BLOCKS_RUBBLE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(GUIResources.ARROW, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(GUIResources.EDIT_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(GUIResources.REMOVE_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(GUIResources.BACKGROUND_TEXTURE, TextureProvider2d.INSTANCE);
        // The fire and smoke textures are registered here too, so they are loaded alongside the
        // GUI textures.
        textureManager.registerProvider(PhysicsMod.FIRE_COMPACT_MASK_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_COMPACT_MOTION_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_TALL_MASK_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_TALL_MOTION_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_FLOW_NOISE_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_DISTORTION_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_DISSOLVE_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_COLOR_GRADIENT_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_EMBER_MASK_TEXTURE, TextureProvider2d.INSTANCE);
        textureManager.registerProvider(PhysicsMod.FIRE_SMOKE_MASK_TEXTURE, TextureProvider2d.INSTANCE);
    }

    @Inject(at = @At("TAIL"), method = "init")
    private void physicsmod$showQuickSetup(final CallbackInfo ci) {
        // The double cast through Object lets the mixin class refer to itself as the target
        // TitleScreen.
        TitleScreen self = (TitleScreen) (Object) this;
        if (ConfigClient.shouldShowQuickSetup()) {
            Minecraft minecraft = Minecraft.getInstance();
            // Deferring the switch keeps it out of init and lets init finish first.
            minecraft.schedule(() -> {
                // Rechecks both conditions when the task runs, since the user may have left the
                // screen or the setting may have changed by then. The quick-setup screen gets this
                // title screen as its parent.
                if (minecraft.gui.screen() == self && ConfigClient.shouldShowQuickSetup()) {
                    minecraft.setScreenAndShow(new QuickSetupScreen(self, true));
                }
            });
        }
    }

}
