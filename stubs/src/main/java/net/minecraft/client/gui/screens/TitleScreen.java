// Stand-in for Minecraft: the title screen, which registers the menu textures.
package net.minecraft.client.gui.screens;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    public static void registerTextures(TextureManager textureManager) {
    }

    @Override
    protected void init() {
    }
}
