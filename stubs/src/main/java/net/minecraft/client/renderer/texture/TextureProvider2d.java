// Stand-in for Minecraft: turns a loaded 2D image into GPU texture resources.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public abstract class TextureProvider2d {
    public abstract TextureResources createTexture(TextureContents contents, Identifier id);
}
