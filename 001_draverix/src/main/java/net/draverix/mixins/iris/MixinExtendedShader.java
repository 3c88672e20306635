/*
 * Extends an Iris shader program for shaders whose name starts with "physics_". When Iris asks for
 * the shader sources of a physics vertex format, it returns patched sources, built once per format
 * list and then cached. Before each apply it turns a draw state found among the resources into an
 * uploaded uniform entry. During construction it registers a texture binding for every "physics_"
 * sampler, and each binding reads its texture from drawResources only when it is bound.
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
    /**
     * Shader name; only programs with the "physics_" prefix get patched inputs.
     */
    @Shadow @Final private String name;
    @Shadow @Final private Map<PatchShaderType, String> sources;
    /**
     * Per-draw resources; the sampler suppliers read textures from here by sampler name.
     */
    @Shadow private Map<String, Object> drawResources;

    /**
     * Cache of patched sources, keyed by the format list's equals/hashCode, so each distinct list
     * is patched once per shader instance.
     */
    @Unique
    private final Map<List<VertexFormat>, Map<PatchShaderType, String>> physicsmod$inputs = new HashMap<>();

    @Inject(
            method = "inputSources",
            at = @At("HEAD"),
            cancellable = true
    )
    private void physicsmod$compactInputs(
            List<VertexFormat> formats,
            CallbackInfoReturnable<Map<PatchShaderType, String>> info
    ) {
        // Both checks must pass; otherwise the callback is left alone and Iris builds its normal
        // sources.
        if (name.startsWith("physics_") && Iris.isPhysicsFormat(formats)) {
            // Setting a return value at HEAD cancels the original method, so Iris never builds
            // sources for these formats.
            info.setReturnValue(physicsmod$inputs.computeIfAbsent(
                    formats,
                    key -> IrisShaderInputs.patch(sources, key)
            ));
        }
    }

    @ModifyVariable(method = "apply", at = @At("HEAD"), argsOnly = true)
    private Map<String, Object> physicsmod$drawUniforms(Map<String, Object> resources) {
        // Works on the map passed in: the uploaded result is added under "PhysicsIrisDraw" beside
        // the state entry, and apply then runs with the enlarged map.
        if (resources.get("physicsmod:draw_state") instanceof IrisDrawState state) {
            resources.put("PhysicsIrisDraw", state.upload());
        }
        return resources;
    }

    @WrapOperation(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/irisshaders/iris/samplers/ProgramSamplers;finish()V"
            )
    )
    private void physicsmod$namedSamplers(ProgramSamplers samplers, Operation<Void> original) {
        // The loop runs before finish, so the extra draw samplers are already registered when the
        // original finish call sees them.
        for (ShaderResourceLayout.Descriptor descriptor : samplers.getLayout().descriptors()) {
            String name = descriptor.name();
            // Buffer-typed samplers are skipped, so only texture samplers get a view and sampler
            // binding.
            if (descriptor.kind() == ShaderResourceLayout.Kind.SAMPLER
                    && name.startsWith("physics_")
                    && !descriptor.type().endsWith("BUFFER")) {
                // Each supplier calls the lookup again at bind time, so it always sees the current
                // drawResources instead of a value captured here.
                samplers.addDrawTextureSampler(new SamplerHolder.TextureBinding(
                        "physicsmod/" + name,
                        () -> physicsmod$texture(name).view(),
                        () -> GlSampler.NEAREST,
                        () -> physicsmod$texture(name).sampler()
                ), false, name);
            }
        }
        original.call(samplers);
    }

    @Unique
    private TextureViewAndSampler physicsmod$texture(String name) {
        if (drawResources.get(name) instanceof TextureViewAndSampler binding) {
            return binding;
        }
        // A physics sampler with no matching TextureViewAndSampler entry fails loudly here rather
        // than binding nothing.
        throw new IllegalStateException("Missing Physics Mod shader texture: " + name);
    }
}
