// Stand-in for Minecraft: the GPU objects of one loaded texture.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureResources(GpuTexture texture, GpuTextureView textureView, GpuSampler sampler) {
    /** Closes the view and the texture; the sampler is shared (the sampler cache's). */
    public void close() {
        textureView.close();
        texture.close();
    }
}
