// Stand-in for Minecraft: the frame's partial tick (a parameter type here).
package net.minecraft.client;

public interface DeltaTracker {
}
