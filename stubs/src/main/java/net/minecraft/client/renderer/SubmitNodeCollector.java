// Stand-in for Minecraft: what geometry is submitted to for a frame (a type here).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
