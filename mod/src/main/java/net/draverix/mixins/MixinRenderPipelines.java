/*
 * Appends the mod's pipeline keys to the pipelines the game precompiles, so they are built along
 * with the vanilla ones.
 */
package net.draverix.mixins;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.pipeline.PipelineCache;

import java.util.stream.Stream;

import net.draverix.render.shader.PhysicsPipelines;
import net.minecraft.client.renderer.pipeline.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public class MixinRenderPipelines {
    @ModifyReturnValue(
        method = "staticPipelinesToPrecompile",
        at = @At("RETURN")
    )
    private static Stream<PipelineCache.Key> physicsmod$precompilePipelines(Stream<PipelineCache.Key> original) {
        // Stream.concat keeps the vanilla keys first and adds the mod's list after them. Both are
        // read lazily, when the stream is consumed.
        return Stream.concat(original, PhysicsPipelines.pipelinesToPrecompile().stream());
    }
}
