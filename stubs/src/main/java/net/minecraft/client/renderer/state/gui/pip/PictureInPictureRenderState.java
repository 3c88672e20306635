// Stand-in for Minecraft: the render state of a GUI picture-in-picture element.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
}
