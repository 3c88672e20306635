package net.draverix.mixins;

import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Static accessors for class_5944's static fields; the bodies are replaced by Mixin and only throw
 * if that never happened.
 */
@Mixin(class_5944.class)
public interface ShaderInstanceAccessor {
    @Accessor("lastProgramId")
    static void physicsmod$setLastProgramId(int programId) {
        throw new AssertionError();
    }

    @Accessor("lastAppliedShader")
    static void physicsmod$setLastAppliedShader(class_5944 shader) {
        throw new AssertionError();
    }
}
