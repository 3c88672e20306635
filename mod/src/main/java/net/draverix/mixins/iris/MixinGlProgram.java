/*
 * Adds the mod's physics uniforms to GL programs that Iris has patched. After Iris's own binding
 * setup, the program and its uniform map go to Iris.registerProperUniforms, and maxUniformBinding
 * is raised to cover the described uniforms. Closing the program tells the same helper to forget
 * it. Both hooks do nothing unless Iris is present.
 */
package net.draverix.mixins.iris;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.Uniform;

import it.unimi.dsi.fastutil.ints.Int2ReferenceMap;

import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.physics.StarterClient;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlProgram.class, priority = 900)
public abstract class MixinGlProgram {

    @Shadow
    @Final
    private Int2ReferenceMap<Uniform> uniforms;

    @Shadow
    @Final
    private int programId;

    @Shadow
    private int maxUniformBinding;

    /**
     * Registers the physics uniforms for this program and tracks the highest used binding
     */
    @Inject(method = "iris$setupBindings", at = @At(value = "TAIL"), require = 0, remap = false)
    @Dynamic("iris$setupBindings is added to GlProgram by Iris")
    private void physicsmod$registerIrisPhysicsBindings(List<CompiledRenderPipeline.CreateInfo.Uniform> uniformDescriptions, int pushConstantSize, CallbackInfo info) {
        // With require = 0, a missing iris$setupBindings makes this injection be skipped rather
        // than fail.
        if (StarterClient.iris()) {
            Iris.registerProperUniforms((GlProgram) (Object) this, programId, uniforms, uniformDescriptions);
            // maxUniformBinding only grows: with bindings 2, 7 and 4 it ends at 7 at least.
            for (CompiledRenderPipeline.CreateInfo.Uniform uniform : uniformDescriptions) {
                maxUniformBinding = Math.max(maxUniformBinding, uniform.binding());
            }
        }
    }

    /**
     * Cleanup after Iris GlProgram
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void physicsmod$forgetIrisPhysicsBindings(CallbackInfo ci) {
        // This runs after close has finished and drops whatever registerProperUniforms kept for
        // this program.
        if (StarterClient.iris()) {
            Iris.forgetProperUniforms((GlProgram) (Object) this);
        }
    }

}
