// Stand-in for Minecraft: keeps the registered texture providers and the textures in use; a
// texture is held from getTexture until release.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, TextureProvider2d> providers = new HashMap<>();
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void registerProvider(Identifier id, TextureProvider2d provider) {
        providers.put(id, provider);
    }

    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, key -> new AbstractTexture() {
        });
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    /** Host side: whether a provider is registered for the id. */
    public boolean hasProvider(Identifier id) {
        return providers.containsKey(id);
    }

    /** Host side: whether the texture is held. */
    public boolean isHeld(Identifier id) {
        return textures.containsKey(id);
    }
}
