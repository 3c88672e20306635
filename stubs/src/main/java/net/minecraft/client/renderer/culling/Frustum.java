// Stand-in for Minecraft: the view frustum (a parameter type here).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
