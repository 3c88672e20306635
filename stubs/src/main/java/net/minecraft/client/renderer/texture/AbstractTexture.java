// Stand-in for Minecraft: a texture the texture manager holds; its view is a 1x1 texture made on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements TextureHandle {
    private GpuTextureView view;

    @Override
    public GpuTextureView textureView() {
        if (view == null) view = RenderSystem.getDevice().createTextureView(
                RenderSystem.getDevice().createTexture(() -> "Texture", 0, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1));
        return view;
    }
}
