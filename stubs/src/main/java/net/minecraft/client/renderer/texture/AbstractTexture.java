// Stand-in for Minecraft: a texture the texture manager holds; its view is a 1x1 texture made on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements TextureHandle {
    private static int nextId = 1;
    private final int id = nextId++;
    private GpuTextureView view;

    /** The texture's number, distinct per texture. */
    public int getId() {
        return id;
    }

    @Override
    public GpuTextureView textureView() {
        if (view == null) view = RenderSystem.getDevice().createTextureView(
                RenderSystem.getDevice().createTexture(() -> "Texture", 0, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1));
        return view;
    }
}
