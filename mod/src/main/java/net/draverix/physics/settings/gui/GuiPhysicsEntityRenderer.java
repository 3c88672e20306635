/*
 * A picture-in-picture GUI renderer that takes an EntityRenderDispatcher at construction and keeps
 * it in a final field. Its render state is the empty nested State class, which getRenderStateClass
 * reports to the base class.
 */
package net.draverix.physics.settings.gui;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiPhysicsEntityRenderer extends PictureInPictureRenderer<GuiPhysicsEntityRenderer.State> {

    private final EntityRenderDispatcher entityRenderDispatcher;

    public GuiPhysicsEntityRenderer(EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    public static class State implements PictureInPictureRenderState {
    }

}
