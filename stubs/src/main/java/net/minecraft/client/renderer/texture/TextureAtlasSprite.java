// Stand-in for Minecraft: a sprite of a texture atlas, known by its name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name) {

    /** Sprites here span their whole atlas, the block atlas. */
    public Identifier atlasLocation() {
        return Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    }

    public float getU(float u) {
        return u;
    }

    public float getV(float v) {
        return v;
    }
}
