package net.draverix.physics.settings.animation;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.client.particle.ParticleProvider;

/** The particle engine's providers by particle type id. */
public interface ParticleEngineExtension {
    Int2ObjectMap<ParticleProvider<?>> getParticleProviders();
}
