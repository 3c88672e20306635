// Stand-in for Minecraft: a texture provider handing out texture resources made elsewhere.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class ExternalTextureProvider extends TextureProvider2d {
    private final TextureResources resources;

    public ExternalTextureProvider(TextureResources resources) {
        this.resources = resources;
    }

    @Override
    public TextureResources createTexture(TextureContents contents, Identifier id) {
        return resources;
    }
}
