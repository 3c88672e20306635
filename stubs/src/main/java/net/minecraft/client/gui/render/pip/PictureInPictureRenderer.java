// Stand-in for Minecraft: a renderer drawing one kind of GUI picture-in-picture render state.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    public abstract Class<T> getRenderStateClass();
}
