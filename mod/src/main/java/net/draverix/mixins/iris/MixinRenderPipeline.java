/*
 * When Iris is active, replaces the vertex formats a RenderPipeline reports with their
 * Iris.remapFormat results, both for the whole binding list and for a single indexed binding.
 */
package net.draverix.mixins.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.physics.StarterClient;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RenderPipeline.class)
public class MixinRenderPipeline {

    @WrapMethod(method = "getVertexFormatBindings")
    private List<VertexFormat> physicsmod$irisFormats(Operation<List<VertexFormat>> original) {
        List<VertexFormat> formats = original.call();
        // A null list, or any call while Iris is inactive, returns exactly what the original call
        // gave.
        if (!StarterClient.iris() || formats == null) {
            return formats;
        }

        // Copy on write: a new list is made only at the first format that remaps to a different
        // object, compared by reference. For example, with [A, B] where only B remaps, the result
        // is an unmodifiable [A, B']. If no format remaps, the original list is returned as is.
        List<VertexFormat> result = null;
        for (int i = 0; i < formats.size(); i++) {
            VertexFormat format = formats.get(i);
            VertexFormat mapped = Iris.remapFormat(format);
            if (mapped != format) {
                if (result == null) {
                    result = new ArrayList<>(formats);
                }
                result.set(i, mapped);
            }
        }
        return result == null ? formats : Collections.unmodifiableList(result);
    }

    @WrapMethod(method = "getVertexFormatBinding")
    private VertexFormat physicsmod$irisFormat(int index, Operation<VertexFormat> original) {
        VertexFormat format = original.call(index);
        return StarterClient.iris() ? Iris.remapFormat(format) : format;
    }

}
