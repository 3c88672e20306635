/*
 * Forces OpenGL tessellation patches to four vertices when the Iris pipeline's vertex formats are
 * the ocean format, by rewriting the count argument of glPatchParameteri in applyState.
 */
package net.draverix.mixins.iris;

import net.draverix.compat.Iris;
import net.irisshaders.iris.backend.PipelineState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.opengl.GlGraphicsShader$Pipeline")
public abstract class MixinGlGraphicsPipeline {

	@Shadow @Final private PipelineState state;

	@ModifyArg(method = "applyState",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL40C;glPatchParameteri(II)V"),
		index = 1
	)
	private int physicsmod$quadPatches(int original) {
		// For any other format list, the count Iris passed in is kept.
		return Iris.isOceanFormat(state.vertexFormats()) ? 4 : original;
	}

}
