// Stand-in for Minecraft: the stages of order-independent transparency.
package net.minecraft.client.renderer.oit;

public enum OitStage {
    DEPTH_BOUNDS,
    TRANSMITTANCE,
    ACCUMULATE
}
