// Stand-in for Minecraft: an integer vector.
package net.minecraft.core;

public record Vec3i(int getX, int getY, int getZ) {
}
