// Stand-in for Minecraft: extracts the level for rendering; holds the level being rendered.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;

public class LevelExtractor {
    public ClientLevel level;
}
