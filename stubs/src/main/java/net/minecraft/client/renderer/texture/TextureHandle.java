// Stand-in for Minecraft: a texture the texture manager hands out, with its view.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface TextureHandle {
    GpuTextureView textureView();

    /** The sampler the texture is drawn with: linear and repeating unless the texture says otherwise. */
    default com.mojang.renderpearl.api.textures.GpuSampler sampler() {
        return com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getSampler(
            com.mojang.renderpearl.api.textures.AddressMode.REPEAT, com.mojang.renderpearl.api.textures.AddressMode.REPEAT,
            com.mojang.renderpearl.api.textures.FilterMode.LINEAR, com.mojang.renderpearl.api.textures.FilterMode.LINEAR, false);
    }
}
