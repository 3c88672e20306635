// Stand-in for Iris: what a program's samplers are bound to.
package net.irisshaders.iris.gl.sampler;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

public interface SamplerHolder {
    /** A texture looked up each time it is bound: the view, Iris's fallback sampler and the device sampler. */
    record TextureBinding(String name, Supplier<GpuTextureView> view, Supplier<GlSampler> fallbackSampler,
            Supplier<GpuSampler> sampler) {
        /** The binding as resolved for one draw. */
        public record Resolved(GpuTextureView texture) {
        }
    }
}
