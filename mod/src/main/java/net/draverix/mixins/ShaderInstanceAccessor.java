package net.draverix.mixins;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Static accessors for ShaderInstance's static fields; the bodies are replaced by Mixin and only throw
 * if that never happened.
 */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceAccessor {
    @Accessor("lastProgramId")
    static void physicsmod$setLastProgramId(int programId) {
        throw new AssertionError();
    }

    @Accessor("lastAppliedShader")
    static void physicsmod$setLastAppliedShader(ShaderInstance shader) {
        throw new AssertionError();
    }
}
