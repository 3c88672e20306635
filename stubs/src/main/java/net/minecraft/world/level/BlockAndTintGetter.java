// Stand-in for Minecraft: a block getter that also answers light (the level).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
