// Stand-in for Minecraft: where a widget puts its narration text.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
