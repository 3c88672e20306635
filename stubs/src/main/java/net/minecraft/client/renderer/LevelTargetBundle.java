// Stand-in for Minecraft: the level renderer's frame targets (a type here).
package net.minecraft.client.renderer;

public class LevelTargetBundle {
}
