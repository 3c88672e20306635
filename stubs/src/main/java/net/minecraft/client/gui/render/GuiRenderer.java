// Stand-in for Minecraft: the GUI renderer, keeping one picture-in-picture renderer per render
// state class; nothing is drawn.
package net.minecraft.client.gui.render;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderer {
    private final GuiRenderState renderState;
    private final Map<Class<? extends PictureInPictureRenderState>, PictureInPictureRenderer<?>> pictureInPictureRenderers;

    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher featureRenderDispatcher, List<PictureInPictureRenderer<?>> pictureInPictureRenderers) {
        this.renderState = renderState;
        ImmutableMap.Builder<Class<? extends PictureInPictureRenderState>, PictureInPictureRenderer<?>> builder = ImmutableMap.builder();
        for (PictureInPictureRenderer<?> renderer : pictureInPictureRenderers) {
            builder.put(renderer.getRenderStateClass(), renderer);
        }
        this.pictureInPictureRenderers = builder.buildOrThrow();
    }

    /**
     * Empty in this stub, while the game's renderer prepares each picture-in-picture state with
     * its renderer before drawing.
     */
    private void preparePictureInPicture() {
    }
}
