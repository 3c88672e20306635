/*
 * Rewrites the texture target that Iris binds for each resolved sampler, using the texture's usage
 * bits to choose a 3D or a 2D-array target.
 */
package net.draverix.mixins.iris;

import com.llamalad7.mixinextras.sugar.Local;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.opengl.GlShaderBindings;

import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL31C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(GlShaderBindings.class)
public abstract class MixinGlShaderBindings {

	@ModifyArg(method = "bind",
		at = @At(
			value = "INVOKE",
			target = "Lnet/irisshaders/iris/opengl/GlShaderBindings;bindTexture(II)V"
		),
		index = 0
	)
	private int physicsmod$volumeTextureTarget(int target, @Local SamplerHolder.TextureBinding.Resolved texture) {
		// A resolved binding with no texture keeps the original target. The 0x80 bit is tested
		// first, so a texture with both bits set binds as 3D. A texture with neither bit keeps the
		// target Iris chose.
		if (texture.texture() != null) {
			int usage = texture.texture().texture().usage();
			// pick the bind target from the texture's usage flags
			if ((usage & 0x80) != 0) {
				return GL12.GL_TEXTURE_3D;
			} else if ((usage & 0x200) != 0) {
				return GL31C.GL_TEXTURE_2D_ARRAY;
			}
		}
		return target;
	}

}
