/*
 * Changes how render pipelines turn vertex formats into backend attribute bindings. Attributes
 * marked as dummy are left out of the binding list, and their locations and formats are collected
 * in a per-thread map. When generateBackendCreateInfo returns, that map is registered against the
 * resulting create info. The start and end hooks bracket each call, so every pipeline gets only
 * its own dummy attributes.
 */
package net.draverix.mixins;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.PipelineBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draverix.render.util.DummyPipelineAttributes;
import net.draverix.render.util.DummyVertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PipelineBuilder.class)
public abstract class MixinPipelineBuilder {
    @Unique
    private static final ThreadLocal<Map<Integer, GpuFormat>> physicsmod$dummyAttributes = ThreadLocal.withInitial(HashMap::new);

    @Inject(
        method = "generateBackendCreateInfo",
        at = @At("HEAD")
    )
    private void physicsmod$beginAttributes(CallbackInfoReturnable<CompiledRenderPipeline.CreateInfo> info) {
        // Clears leftovers in case an earlier call ended without reaching the return hook.
        physicsmod$dummyAttributes.get().clear();
    }

    @Inject(
        method = "generateBackendCreateInfo",
        at = @At("RETURN")
    )
    private void physicsmod$finishAttributes(CallbackInfoReturnable<CompiledRenderPipeline.CreateInfo> info) {
        DummyPipelineAttributes.register(info.getReturnValue(), physicsmod$dummyAttributes.get());
        // Removes the map from the thread once it is registered. The next call gets a fresh map
        // through withInitial.
        physicsmod$dummyAttributes.remove();
    }

    /**
     * Targets the second List.add call in the method (ordinal 1). require = 1 fails loading if it
     * isn't found.
     */
    @WrapOperation(
        method = "generateBackendCreateInfo",
        at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", ordinal = 1),
        require = 1
    )
    private boolean physicsmod$skipDummyAttributeBinding(List<CompiledRenderPipeline.CreateInfo.AttribBinding> bindings, Object binding, Operation<Boolean> original, @Local(ordinal = 0) VertexFormat vertexFormat, @Local(ordinal = 0) VertexFormatElement element) {
        // indexOf gives -1 when the element is not in the format, and the binding is then added as
        // normal.
        int elementIndex = vertexFormat.getElements().indexOf(element);
        if (elementIndex >= 0 && DummyVertexFormat.isDummy(vertexFormat, elementIndex)) {
            CompiledRenderPipeline.CreateInfo.AttribBinding attribute = (CompiledRenderPipeline.CreateInfo.AttribBinding)binding;
            // A repeated location replaces the earlier format in the map.
            physicsmod$dummyAttributes.get().put(attribute.location(), attribute.format());
            // Returns true as List.add would, so the caller continues as if the binding had been
            // added.
            return true;
        }
        return original.call(bindings, binding);
    }
}
