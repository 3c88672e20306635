/*
 * Mixin accessor that reads GlStateManager's activeTexture value and its TEXTURES array of
 * TextureState entries.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GlStateManager.class)
public interface GlStateManagerAccessor {
    @Accessor("activeTexture")
    int getActiveTexture();

    @Accessor("TEXTURES")
    GlStateManager.TextureState[] getTextures();
}
