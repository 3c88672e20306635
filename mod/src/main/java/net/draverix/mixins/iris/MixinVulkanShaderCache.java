/*
 * Marks Vulkan shader libraries built for Physics Mod ocean shaders that have a tessellation
 * control stage, so their patches use four control points.
 */
package net.draverix.mixins.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.draverix.compat.IrisTessellation;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.vulkan.VulkanGraphicsPipeline;
import net.irisshaders.iris.vulkan.VulkanShaderCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(VulkanShaderCache.class)
public abstract class MixinVulkanShaderCache {
	@ModifyReturnValue(method = "acquireLibrary", at = @At("RETURN"))
	private CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> physicsmod$oceanPatchSize(
		CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> original,
		@Local(argsOnly = true) String name,
		@Local(argsOnly = true) Map<PatchShaderType, String> sources
	) {
		// Only names starting with physics_ocean that include a TESS_CONTROL source are changed;
		// all others get the original future back unchanged.
		if (!name.startsWith("physics_ocean") || !sources.containsKey(PatchShaderType.TESS_CONTROL)) {
			return original;
		}

		// The count is set when the future completes, on the library cast to IrisTessellation,
		// which MixinVulkanShaderLibrary implements. It only takes effect if this runs before the
		// library builds its pre-raster tessellation state.
		return original.thenApply(library -> {
			((IrisTessellation)library).physicsmod$setPatchVertices(4);
			return library;
		});
	}
}
