/*
 * Validates texture-array creation arguments, meaning usage with bit 0x200, in place of the
 * vanilla check, then cancels it; other usage goes to vanilla. Each rule throws
 * IllegalArgumentException.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FrontendGpuDevice.class)
public abstract class MixinGpuDevice {

    @Inject(method = "verifyTextureCreationArgs", at = @At("HEAD"), cancellable = true)
    private void physicsmod$verifyTextureArray(
            int usage,
            int width,
            int height,
            int depthOrLayers,
            int mipLevels,
            CallbackInfo info
    ) {
        if ((usage & 0x200) == 0) {
            return;
        }

        // Either bit in 0x90 combined with 0x200 is refused.
        if ((usage & 0x90) != 0) {
            throw new IllegalArgumentException(
                    "A texture cannot be both a 2D array and a cubemap/3D texture"
            );
        }
        if (width < 1 || height < 1 || depthOrLayers < 1) {
            throw new IllegalArgumentException(
                    "Texture-array dimensions must be positive"
            );
        }

        // For a 256x64 array, log2(256) = 8, so 1 to 9 mip levels are accepted.
        int maxMipLevels = Mth.log2(Math.max(width, height)) + 1;
        if (mipLevels < 1 || mipLevels > maxMipLevels) {
            throw new IllegalArgumentException(
                    "mipLevels must be between 1 and "
                            + maxMipLevels
                            + " for a "
                            + width
                            + "x"
                            + height
                            + " texture array"
            );
        }

        // Reached only after every check passes, and it skips the vanilla validation for arrays.
        info.cancel();
    }
}
