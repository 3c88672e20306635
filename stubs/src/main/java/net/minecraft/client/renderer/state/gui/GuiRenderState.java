// Stand-in for Minecraft: the GUI's render state for a frame.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
