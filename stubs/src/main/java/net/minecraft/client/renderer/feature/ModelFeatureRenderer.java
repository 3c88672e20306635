// Stand-in for Minecraft: draws the models submitted in a frame (a mixin target here; nothing is drawn).
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class ModelFeatureRenderer {
    /** Draws one submitted model with its render state. */
    private <S> void renderModel(SubmitNodeStorage.ModelSubmit<S> submit) {
    }
}
