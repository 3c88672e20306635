/*
 * Takes over GL texture creation for usage with bit 0x200, allocating an immutable
 * GL_TEXTURE_2D_ARRAY with every mip level and layer. It returns a GlTexture and cancels the
 * vanilla path, and any other usage falls through to vanilla unchanged. GL errors are checked
 * right after allocation: out-of-memory and other errors become exceptions, and the new texture
 * name is deleted on any failure.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuOutOfMemoryException;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.draverix.render.fft.OceanGlCompat;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GlDevice.class)
public abstract class MixinGlDevice {

    @Inject(
            method = "createTexture(Ljava/lang/String;ILcom/mojang/renderpearl/api/GpuFormat;IIII)Lcom/mojang/renderpearl/api/textures/GpuTexture;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void physicsmod$createTextureArray(
            @Nullable String label,
            int usage,
            GpuFormat format,
            int width,
            int height,
            int depthOrLayers,
            int mipLevels,
            CallbackInfoReturnable<GpuTexture> info
    ) {
        if ((usage & 0x200) == 0) {
            return;
        }

        GlDevice device = (GlDevice) (Object) this;
        // The context is made current and stale errors are cleared, so the glGetError below
        // reflects only this allocation.
        device.ensureCurrent();
        GlStateManager.clearGlErrors();

        int textureId = device.stateManager()._genTexture();
        try {
            GL11C.glBindTexture(GL31C.GL_TEXTURE_2D_ARRAY, textureId);
            // The top level is set to mipLevels - 1; for example, 4 mip levels cover levels 0 to
            // 3.
            GL33C.glTexParameteri(GL31C.GL_TEXTURE_2D_ARRAY, GL12C.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);
            GL33C.glTexParameteri(
                    GL31C.GL_TEXTURE_2D_ARRAY,
                    GL12C.GL_TEXTURE_BASE_LEVEL,
                    0
            );
            // Immutable storage allocates all mipLevels and all depthOrLayers layers in one call.
            OceanGlCompat.texStorage3D(
                    GL31C.GL_TEXTURE_2D_ARRAY,
                    mipLevels,
                    GlConst.toGlInternalId(format),
                    width,
                    height,
                    depthOrLayers
            );
            GL11C.glBindTexture(GL31C.GL_TEXTURE_2D_ARRAY, 0);

            // One glGetError call reads one pending error flag, and GL_OUT_OF_MEMORY is singled
            // out as GpuOutOfMemoryException.
            int error = GL33C.glGetError();
            if (error == GL11C.GL_OUT_OF_MEMORY) {
                throw new GpuOutOfMemoryException(
                        "Could not allocate texture array "
                                + width
                                + "x"
                                + height
                                + "x"
                                + depthOrLayers
                                + " for "
                                + label
                );
            }
            if (error != GL11C.GL_NO_ERROR) {
                throw new IllegalStateException(
                        "OpenGL error "
                                + error
                                + " while creating texture array "
                                + label
                );
            }

            // Setting the return value cancels vanilla creation. A null label falls back to the
            // texture id as text.
            info.setReturnValue(new GlTexture(
                    device,
                    usage,
                    label == null ? Integer.toString(textureId) : label,
                    format,
                    width,
                    height,
                    depthOrLayers,
                    mipLevels,
                    textureId,
                    device.frameBufferCache()
            ));
        } catch (RuntimeException | Error error) {
            // Any exception or error frees the generated texture name before rethrowing, so a
            // failed creation does not keep the GL object.
            device.stateManager()._deleteTexture(textureId);
            throw error;
        }
    }
}
