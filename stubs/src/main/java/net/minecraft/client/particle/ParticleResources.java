// Stand-in for Minecraft: the particle resources, with the sprite sets kept per particle provider.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class ParticleResources {
    private static final Map<ResourceKey<ParticleProvider<?>>, MutableSpriteSet> SPRITE_SETS = new HashMap<>();

    /** The sprites of one particle type, filled in when resources load. */
    public static class MutableSpriteSet {
    }
}
