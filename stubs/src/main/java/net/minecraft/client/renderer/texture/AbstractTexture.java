// Stand-in for Minecraft: a texture the texture manager holds.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    private static int nextId = 1;
    private final int id = nextId++;

    /** The texture's number, distinct per texture. */
    public int getId() {
        return id;
    }
}
