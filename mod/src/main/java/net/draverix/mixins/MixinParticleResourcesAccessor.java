/*
 * Exposes the static sprite-set map of ParticleResources, keyed by particle provider, so other
 * code can read or change registered sprite sets.
 */
package net.draverix.mixins;

import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleResources.class)
public interface MixinParticleResourcesAccessor {
    @Accessor("SPRITE_SETS")
    public static Map<ResourceKey<ParticleProvider<?>>, ParticleResources.MutableSpriteSet> getSpriteSets() {
        // Mixin replaces this body when it transforms the class. The error appears only if the
        // accessor was never applied.
        throw new AssertionError("Mixin accessor not transformed");
    }
}
