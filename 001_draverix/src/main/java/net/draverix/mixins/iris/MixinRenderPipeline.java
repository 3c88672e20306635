/*
 * Wraps the two vertex-format getters of a render pipeline so that, while Iris is active, each
 * format goes through Iris.remapFormat.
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
    private List<VertexFormat> physicsmod$irisFormats(
            Operation<List<VertexFormat>> original
    ) {
        List<VertexFormat> formats = original.call();
        // A null list, or Iris being inactive, returns the original result as it is.
        if (StarterClient.iris() && formats != null) {
            // Copy-on-write: the list is copied only when the first format actually changes.
            List<VertexFormat> result = null;
            for (int i = 0; i < formats.size(); i++) {
                VertexFormat format = formats.get(i);
                VertexFormat mapped = Iris.remapFormat(format);
                // Identity comparison: remapFormat signals "no change" by returning the same
                // instance.
                if (mapped != format) {
                    if (result == null) {
                        result = new ArrayList<>(formats);
                    }
                    result.set(i, mapped);
                }
            }
            // Example: for [A, B] where only B maps to B2, the result is an unmodifiable [A, B2];
            // if nothing maps differently, the original list object comes back.
            return result == null ? formats : Collections.unmodifiableList(result);
        }
        return formats;
    }

    @WrapMethod(method = "getVertexFormatBinding")
    private VertexFormat physicsmod$irisFormat(
            int index,
            Operation<VertexFormat> original
    ) {
        VertexFormat format = original.call(index);
        // The single-index getter applies the same remapping, so it matches the list version.
        return StarterClient.iris()
                ? Iris.remapFormat(format)
                : format;
    }
}
