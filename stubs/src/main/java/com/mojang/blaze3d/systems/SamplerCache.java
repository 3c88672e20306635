// Stand-in for the game's renderer: hands out one sampler per setting.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.HashMap;
import java.util.Map;

public final class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean useMipmaps) {
        GpuSampler sampler = new GpuSampler(u, v, min, mag, useMipmaps);
        return samplers.computeIfAbsent(sampler, key -> key);
    }

    public GpuSampler getRepeat(FilterMode filter, boolean useMipmaps) {
        return getSampler(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter, useMipmaps);
    }
}
