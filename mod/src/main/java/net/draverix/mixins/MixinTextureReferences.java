/*
 * Records the identifier and texture view of every texture returned by the texture manager,
 * through TextureHelper.
 */
package net.draverix.mixins;

import net.draverix.opengl.TextureHelper;
import net.minecraft.client.renderer.texture.TextureHandle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureManager.class)
public class MixinTextureReferences {
    @Inject(method = "getTexture", at = @At("RETURN"))
    private void physicsmod$trackTexture(Identifier location, CallbackInfoReturnable<TextureHandle> info) {
        // Runs on every return from getTexture, including repeated lookups of the same identifier.
        TextureHelper.trackTexture(location, info.getReturnValue().textureView());
    }
}
