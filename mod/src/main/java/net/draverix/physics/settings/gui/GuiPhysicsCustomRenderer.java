/*
 * Supplies a picture-in-picture GUI renderer whose render state is the empty nested State class,
 * and reports that class to the picture-in-picture base class.
 */
package net.draverix.physics.settings.gui;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiPhysicsCustomRenderer extends PictureInPictureRenderer<GuiPhysicsCustomRenderer.State> {

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    public static class State implements PictureInPictureRenderState {
    }

}
