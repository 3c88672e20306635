// Stand-in for Fabric API: the sprite set handed to a particle provider factory.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.List;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface FabricSpriteProvider extends SpriteSet {
    List<TextureAtlasSprite> getSprites();

    /** Host side: a provider over the given sprites. */
    static FabricSpriteProvider of(List<TextureAtlasSprite> sprites) {
        return new FabricSpriteProvider() {
            public List<TextureAtlasSprite> getSprites() { return sprites; }
            public TextureAtlasSprite get(int age, int lifetime) { return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime)); }
            public TextureAtlasSprite get(RandomSource random) { return sprites.get(random.nextInt(sprites.size())); }
        };
    }
}
