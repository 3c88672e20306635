// Stand-in for Minecraft: turns a loaded 2D image into GPU texture resources.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public abstract class TextureProvider2d {
    /** The plain provider for a 2D image. Nothing is uploaded here: drawing is not rebuilt. */
    public static final TextureProvider2d INSTANCE = new TextureProvider2d() {
        @Override
        public TextureResources createTexture(TextureContents contents, Identifier id) {
            throw new UnsupportedOperationException("no textures are uploaded in the stand-in");
        }
    };

    public abstract TextureResources createTexture(TextureContents contents, Identifier id);
}
