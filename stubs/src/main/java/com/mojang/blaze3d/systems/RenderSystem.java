// Stand-in for the game's renderer: the render device and the sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

public final class RenderSystem {
    private static GpuDevice device = new FrontendGpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    public static GpuDevice getDevice() {
        return device;
    }

    /** Host side: sets the device the game renders with. */
    public static void setDevice(GpuDevice newDevice) {
        device = newDevice;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }
}
