// Stand-in for Minecraft: a texture the texture manager hands out, with its view.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface TextureHandle {
    GpuTextureView textureView();
}
