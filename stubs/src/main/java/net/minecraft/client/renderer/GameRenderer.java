// Stand-in for Minecraft: the game renderer, holding the main camera and its built-in shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    private RenderTarget mainRenderTarget;
    private GpuTextureView levelLightmap;

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** Host side: sets the target the level is drawn into (none until the window is made). */
    public void setMainRenderTarget(RenderTarget target) {
        this.mainRenderTarget = target;
    }

    public GpuTextureView levelLightmap() {
        if (levelLightmap == null) levelLightmap = RenderSystem.getDevice().createTextureView(
                RenderSystem.getDevice().createTexture(() -> "Lightmap", 0, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
        return levelLightmap;
    }

    private final com.mojang.blaze3d.platform.Lighting lighting = new com.mojang.blaze3d.platform.Lighting();

    public com.mojang.blaze3d.platform.Lighting lighting() {
        return lighting;
    }
}
