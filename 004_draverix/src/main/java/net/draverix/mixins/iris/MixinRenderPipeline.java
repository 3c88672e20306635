/*
 * When Iris is active, passes each vertex format a RenderPipeline reports through
 * Iris.remapFormat, for both the list getter and the single-binding getter. A result is replaced
 * only when at least one format comes back as a different object, so pipelines the remap leaves
 * alone keep their original return value.
 */
package net.draverix.mixins.iris;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.physics.StarterClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPipeline.class)
public class MixinRenderPipeline {

    @Inject(method = "getVertexFormatBindings", at = @At(value = "RETURN"), cancellable = true)
    private void physicsmod$irisFormats1(CallbackInfoReturnable<List<VertexFormat>> cir) {
        if (StarterClient.iris()) {
            List<VertexFormat> formats = cir.getReturnValue();
            if (formats == null || formats.isEmpty()) {
                return;
            }
            // The copy leaves the returned list untouched, and a null entry stays null at its own
            // index.
            List<VertexFormat> remappedFormats = new ArrayList<>(formats);
            boolean changed = false;
            for (int i = 0; i < formats.size(); i++) {
                VertexFormat vf = formats.get(i);
                if (vf != null) {
                    VertexFormat actualVf = Iris.remapFormat(vf);
                    remappedFormats.set(i, actualVf);
                    // This is an identity comparison, so a remap that hands back the same instance
                    // does not count as a change.
                    changed |= actualVf != vf;
                }
            }
            if (changed) {
                // Wrapping the copy in an unmodifiable view keeps callers from altering the
                // replacement list.
                cir.setReturnValue(Collections.unmodifiableList(remappedFormats));
            }
        }
    }

    @Inject(method = "getVertexFormatBinding", at = @At(value = "RETURN"), cancellable = true)
    private void physicsmod$irisFormats2(int bindingIndex, CallbackInfoReturnable<VertexFormat> cir) {
        if (StarterClient.iris()) {
            VertexFormat vf = cir.getReturnValue();
            if (vf == null) {
                return;
            }
            // This getter gets the same remap for a single binding, and a null format is returned
            // unchanged.
            VertexFormat actualVf = Iris.remapFormat(cir.getReturnValue());
            if (vf != actualVf) {
                cir.setReturnValue(actualVf);
            }
        }
    }

}
