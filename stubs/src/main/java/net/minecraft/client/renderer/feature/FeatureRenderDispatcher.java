// Stand-in for Minecraft: draws submitted features (a type here).
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
    public static class PreparedFrame {
    }
}
