// Stand-in for the game's renderer: the render device and the sampler cache.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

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

    private static Supplier<ShaderInstance> shader = () -> null;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Map<Identifier, Integer> TEXTURE_IDS = new HashMap<>();

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShader(Supplier<ShaderInstance> newShader) {
        shader = newShader;
    }

    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }

    public static void setShaderTexture(int slot, int texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    /** Binds the texture of the id; each id gets its own number, from 1. */
    public static void setShaderTexture(int slot, Identifier texture) {
        SHADER_TEXTURES[slot] = TEXTURE_IDS.computeIfAbsent(texture, key -> TEXTURE_IDS.size() + 1);
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }
}
