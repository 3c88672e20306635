// Stand-in for the game's render device: a texture view bound with its sampler.
package com.mojang.renderpearl.util;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureViewAndSampler(GpuTextureView view, GpuSampler sampler) {
}
