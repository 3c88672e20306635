/*
 * Exposes three private fields of Iris's ExtendedShader through Mixin accessors: its tessellation
 * flag and the int fields modelViewInverse and normalMat.
 */
package net.draverix.mixins.iris;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(ExtendedShader.class)
public interface MixinExtendedShaderAccessor {

    @Accessor("usesTessellation")
    boolean physicsmod$usesTessellation();

    @Accessor("modelViewInverse")
    int getModelViewInverse();

    @Accessor("normalMat")
    int getNormalMat();

}
