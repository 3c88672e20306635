// Stand-in for Minecraft: the frame's partial tick, the part of the next client tick elapsed.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
