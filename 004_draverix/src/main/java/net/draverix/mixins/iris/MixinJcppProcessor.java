/*
 * Hooks both ends of Iris's GLSL preprocessing. Before it runs, a PHYSICS_OCEAN_V3=1 define is
 * added, but only while the Iris.readingPhysicsOceanShader flag is set. After it runs, the
 * preprocessed source is passed through ShaderFixes.
 */
package net.draverix.mixins.iris;

import java.util.ArrayList;
import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.util.ShaderFixes;
import net.irisshaders.iris.helpers.StringPair;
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

    @ModifyVariable(method = "glslPreprocessSource", at = @At(value = "HEAD"), argsOnly = true, ordinal = 0)
    private static Iterable<StringPair> physicsmod$addOceanV3Define(Iterable<StringPair> definitions) {
        if (!Iris.readingPhysicsOceanShader.get()) {
            return definitions;
        }

        // Iterable has no add method, so the entries are copied into a new list and the extra
        // define goes last.
        List<StringPair> newDefinitions = new ArrayList<>();
        for (StringPair definition : definitions) {
            newDefinitions.add(definition);
        }
        newDefinitions.add(new StringPair("PHYSICS_OCEAN_V3", "1"));
        return newDefinitions;
    }

    @Inject(at = @At("RETURN"), method = "glslPreprocessSource", cancellable = true)
    private static void glslPreprocessSource(String source, Iterable<StringPair> environmentDefines, CallbackInfoReturnable<String> info) {
        String returnSource = info.getReturnValue();
        // A null result is left as it is.
        if (returnSource != null) {
            // The entity/shadow fixes run only while that flag is set, and they run before the
            // general fixes that every non-null source gets.
            if (Iris.injectIntoEntityOrShadowShader.get()) {
                returnSource = ShaderFixes.applyFixes(returnSource);
            }
            returnSource = ShaderFixes.applyAllFixes(returnSource);
            info.setReturnValue(returnSource);
        }
    }

}
