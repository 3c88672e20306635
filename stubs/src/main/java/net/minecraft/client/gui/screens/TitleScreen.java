// Stand-in for Minecraft: the title screen, which registers the menu textures and shows the menu's
// buttons (what they open is not modelled).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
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
        String[] buttons = {"Singleplayer", "Multiplayer", "Options...", "Quit Game"};
        for (int i = 0; i < buttons.length; i++)
            addRenderableWidget(Button.builder(Component.literal(buttons[i]), button -> {}).bounds(width / 2 - 100, height / 4 + 48 + 24 * i, 200, 20).build());
    }
}
