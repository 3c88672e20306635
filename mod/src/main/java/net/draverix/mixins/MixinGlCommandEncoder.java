/*
 * Patches the OpenGL command encoder so textures created as 3D or array textures bind under the
 * right target, and so ocean tessellation can draw patches. setupDraw is wrapped in three places,
 * and each place asks the shared usage-flag helper which target the texture actually needs. At the
 * start of every setupDraw, a one-shot signal from the FFT ocean renderer can drop the encoder's
 * cached pipeline and program. Draw calls have their triangle topology swapped for GL_PATCHES
 * while a tessellated ocean is being drawn.
 */
package net.draverix.mixins;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.backend.opengl.GlCommandEncoder;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.draverix.render.OceanRenderer;
import net.draverix.render.fft.FftOceanRenderer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlCommandEncoder.class)
public abstract class MixinGlCommandEncoder {

    @Shadow
    private @Nullable GlRenderPipeline lastPipeline;

    @Shadow
    private @Nullable GlProgram lastProgram;

    @Inject(method = "setupDraw", at = @At("HEAD"))
    private void physicsmod$invalidateEncoderCaches(@Coerce Object renderPass, CallbackInfo ci) {
        // Drop the cached pipeline and program so the next draw binds them again.
        if (FftOceanRenderer.consumeEncoderCacheReset()) {
            // Cleared only when consumeEncoderCacheReset returns true; otherwise the cache is
            // kept.
            lastPipeline = null;
            lastProgram = null;
        }
    }

    // Picks the GL texture target from the texture's usage flags.
    @Unique
    private static int physicsmod$getTextureTarget(GlTexture texture, int originalTarget) {
        // Bit 0x80 is tested first, so usage 0x280 gives GL_TEXTURE_3D. Usage with neither bit
        // keeps originalTarget unchanged.
        if ((texture.usage() & 0x80) != 0) {
            return GL12C.GL_TEXTURE_3D;
        }
        if ((texture.usage() & 0x200) != 0) {
            return GL31C.GL_TEXTURE_2D_ARRAY;
        }

        return originalTarget;
    }

    @WrapOperation(
            method = "setupDraw",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glBindTexture(II)V")
    )
    private void physicsmod$bind3DInsteadOfCubeMap(
            int target,
            int textureId,
            Operation<Void> original,
            @Local GlTexture texture
    ) {
        // The original call runs when no change is needed, so other wrappers of the same call
        // still see ordinary binds.
        int actualTarget = physicsmod$getTextureTarget(texture, target);
        if (actualTarget != target) {
            GL33C.glBindTexture(actualTarget, textureId);
        } else {
            original.call(target, textureId);
        }
    }

    @WrapOperation(
            method = "setupDraw",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_bindTexture(I)V")
    )
    private void physicsmod$bind3DInsteadOf2D(
            GlStateManager stateManager,
            int textureId,
            Operation<Void> original,
            @Local GlTexture texture
    ) {
        // _bindTexture takes no target and binds as 2D, so a texture that needs another target is
        // bound directly through GL and skips the state manager.
        int target = physicsmod$getTextureTarget(texture, GL11C.GL_TEXTURE_2D);
        if (target != GL11C.GL_TEXTURE_2D) {
            GL33C.glBindTexture(target, textureId);
        } else {
            original.call(stateManager, textureId);
        }
    }

    @WrapOperation(
            method = "setupDraw",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glTexParameteri(III)V")
    )
    private void physicsmod$fixTexParameterTarget(
            int target,
            int pname,
            int param,
            Operation<Void> original,
            @Local GlTexture texture
    ) {
        // Parameters go to the same target the texture was bound under, so they apply to that
        // texture.
        original.call(physicsmod$getTextureTarget(texture, target), pname, param);
    }

    @ModifyExpressionValue(
            method = {"executeDraw", "executeDraws", "executeDrawIndirect"},
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlRenderPipeline;primitiveTopology()I")
    )
    private int physicsmod$patchPrimitive(int mode) {
        // Only GL_TRIANGLES is changed, and only while the ocean flag is set, giving tessellation
        // shaders patch input; every other mode passes through.
        if (mode == GL11C.GL_TRIANGLES && OceanRenderer.isDrawingTessellatedOcean()) {
            return GL40C.GL_PATCHES;
        }

        return mode;
    }
}
