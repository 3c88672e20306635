/*
 * Adapts Iris extended shaders whose names start with physics_. It caches patched input sources
 * for each vertex-format list, copies a per-draw state upload into the resources map just before
 * apply, and registers draw-time texture samplers for physics sampler descriptors while the shader
 * is constructed. Those sampler bindings look up their texture lazily in drawResources. So
 * whenever their suppliers run, that map must hold a TextureViewAndSampler under the sampler's
 * name, or physicsmod$texture throws.
 */
package net.draverix.mixins.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draverix.compat.Iris;
import net.draverix.compat.IrisDrawState;
import net.draverix.compat.IrisShaderInputs;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.samplers.ProgramSamplers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(ExtendedShader.class)
public abstract class MixinExtendedShader {

	@Shadow @Final private String name;

	@Shadow @Final private Map<PatchShaderType, String> sources;

	@Shadow private Map<String, Object> drawResources;

	/**
	 * Caches patched sources for each format list, so IrisShaderInputs.patch runs once per
	 * distinct list; the lists themselves are the keys, so lookups depend on List equality.
	 */
	@Unique
	private final Map<List<VertexFormat>, Map<PatchShaderType, String>> physicsmod$inputs =
		new HashMap<>();

	@Inject(method = "inputSources", at = @At("HEAD"), cancellable = true)
	private void physicsmod$compactInputs(
		List<VertexFormat> formats, CallbackInfoReturnable<Map<PatchShaderType, String>> info
	) {
		// Only physics shaders that are fed a physics vertex format are short-circuited; every
		// other call falls through to the original inputSources.
		if (name.startsWith("physics_") && Iris.isPhysicsFormat(formats)) {
			info.setReturnValue(physicsmod$inputs.computeIfAbsent(
				formats,
				key -> IrisShaderInputs.patch(sources, key)
			));
		}
	}

	@ModifyVariable(method = "apply", at = @At("HEAD"), argsOnly = true)
	private Map<String, Object> physicsmod$drawUniforms(Map<String, Object> resources) {
		// When the map carries an IrisDrawState under STATE_KEY, its upload result is written
		// under BLOCK into the same map, in place, before apply reads it; maps without that entry
		// pass through untouched.
		if (resources.get(IrisDrawState.STATE_KEY) instanceof IrisDrawState state) {
			resources.put(IrisDrawState.BLOCK, state.upload());
		}
		return resources;
	}

	@WrapOperation(method = "<init>", at = @At(
		value = "INVOKE",
		target = "Lnet/irisshaders/iris/samplers/ProgramSamplers;finish()V"
	))
	private void physicsmod$namedSamplers(ProgramSamplers samplers, Operation<Void> original) {
		for (ShaderResourceLayout.Descriptor descriptor : samplers.getLayout().descriptors()) {
			String name = descriptor.name();
			// Skips descriptors that are not samplers, samplers without the physics_ prefix, and
			// samplers whose type ends in BUFFER.
			if (descriptor.kind() != ShaderResourceLayout.Kind.SAMPLER
				|| !name.startsWith("physics_")
				|| descriptor.type().endsWith("BUFFER")) {
				continue;
			}

			// The view and sampler suppliers look the texture up again on every call, so the
			// binding follows whatever drawResources holds at bind time; the filter supplier
			// always yields GlSampler.NEAREST.
			samplers.addDrawTextureSampler(
				new SamplerHolder.TextureBinding(
					"physicsmod/" + name,
					() -> physicsmod$texture(name).view(),
					() -> GlSampler.NEAREST,
					() -> physicsmod$texture(name).sampler()
				), false, name
			);
		}
		// Runs after the loop, so every added sampler is already registered when finish is called.
		original.call(samplers);
	}

	@Unique
	private TextureViewAndSampler physicsmod$texture(String name) {
		// Throws instead of returning null when the current draw supplied nothing, or something
		// other than a TextureViewAndSampler, under this name.
		if (drawResources.get(name) instanceof TextureViewAndSampler binding) {
			return binding;
		}
		throw new IllegalStateException("Missing Physics Mod shader texture: " + name);
	}

}
