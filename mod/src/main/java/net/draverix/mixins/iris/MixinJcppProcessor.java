/*
 * Adjusts Iris shader preprocessing. While readingPhysicsOceanShader is set, a PHYSICS_OCEAN_V3
 * define with value 1 is added to the environment defines. Every non-null preprocessed result is
 * then passed through ShaderFixes.
 */
package net.draverix.mixins.iris;

import java.util.ArrayList;
import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.util.ShaderFixes;
import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.option.RealtimeSettings;
import net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(JcppProcessor.class)
public class MixinJcppProcessor {

	@ModifyVariable(
		method = "glslPreprocessSource(Ljava/lang/String;Ljava/lang/Iterable;Lnet/irisshaders/iris/shaderpack/option/RealtimeSettings;)Ljava/lang/String;",
		at = @At("HEAD"),
		argsOnly = true,
		ordinal = 0,
		require = 1
	)
	private static Iterable<StringPair> physicsmod$addOceanV3Define(
		Iterable<StringPair> environmentDefines
	) {
		if (!Iris.readingPhysicsOceanShader.get()) {
			return environmentDefines;
		}

		// Copies into a new list, so the caller's iterable is left as it was; the ocean define
		// goes last, after all existing defines.
		List<StringPair> defines = new ArrayList<>();
		for (StringPair define : environmentDefines) {
			defines.add(define);
		}
		defines.add(new StringPair("PHYSICS_OCEAN_V3", "1"));
		return defines;
	}

	@Inject(at = @At("RETURN"), method = "glslPreprocessSource(Ljava/lang/String;Ljava/lang/Iterable;Lnet/irisshaders/iris/shaderpack/option/RealtimeSettings;)Ljava/lang/String;", cancellable = true, require = 1)
	private static void glslPreprocessSource(String source, Iterable<StringPair> environmentDefines, RealtimeSettings realtime,
			CallbackInfoReturnable<String> info) {
		String shaderSource = info.getReturnValue();
		if (shaderSource != null) {
			// applyFixes runs only while injectIntoEntityOrShadowShader is set, and then before
			// applyAllFixes, which runs on every non-null result; a null result is left untouched.
			if (Iris.injectIntoEntityOrShadowShader.get()) {
				shaderSource = ShaderFixes.applyFixes(shaderSource);
			}
			shaderSource = ShaderFixes.applyAllFixes(shaderSource);
			info.setReturnValue(shaderSource);
		}
	}

}
