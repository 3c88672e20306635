// Stand-in for Minecraft: the vertex consumer that maps UVs into a sprite (Sodium adds its bulk transform; the mixin target).
package net.minecraft.client.renderer;

public class SpriteCoordinateExpander {
}
