/*
 * Mixin accessor that reads a GlBuffer's handle field as an int.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.backend.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GlBuffer.class)
public interface GlBufferAccessor {
    @Accessor("handle")
    int physicsmod$getHandle();
}
