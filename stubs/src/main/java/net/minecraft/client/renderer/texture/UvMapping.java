// Stand-in for Minecraft: maps 0..1 texture coordinates into a region of an atlas.
package net.minecraft.client.renderer.texture;

public interface UvMapping {
    float getU(float u);

    float getV(float v);
}
