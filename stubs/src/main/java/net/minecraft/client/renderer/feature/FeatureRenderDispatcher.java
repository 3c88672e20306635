// Stand-in for Minecraft: the dispatcher of feature rendering.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
}
