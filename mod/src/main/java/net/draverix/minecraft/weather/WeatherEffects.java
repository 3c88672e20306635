/*
 * Holds the mod's particle types and sound events as shared constants, so the registry and the
 * code that spawns or plays them use the same instances.
 */
package net.draverix.minecraft.weather;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The mod's particle types and sounds, registered by WeatherParticlesRegistry. */
public class WeatherEffects {
    /**
     * false: these types do not override the particle limit set in the game's options.
     */
    public static final SimpleParticleType PHYSICS_RAIN = new SimpleParticleType(false);
    public static final SimpleParticleType PHYSICS_SNOW = new SimpleParticleType(false);
    public static final SimpleParticleType PHYSICS_DUST = new SimpleParticleType(false);
    public static final SimpleParticleType PHYSICS_SPLASH = new SimpleParticleType(false);
    public static final SimpleParticleType PHYSICS_SPLASH_SMALL = new SimpleParticleType(false);
    public static final SimpleParticleType PHYSICS_SPLASH_EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType PHYSICS_EMBER = new SimpleParticleType(false);

    public static final Identifier WIND_SOUND_ID = Identifier.fromNamespaceAndPath("physicsmod", "wind");
    /**
     * Variable-range events: how far the sound carries follows the volume it is played at.
     */
    public static final SoundEvent WIND_SOUND_EVENT = SoundEvent.createVariableRangeEvent(WIND_SOUND_ID);
    public static final Identifier SPLASH_SOUND_ID = Identifier.fromNamespaceAndPath("physicsmod", "splash");
    public static final SoundEvent SPLASH_SOUND_EVENT = SoundEvent.createVariableRangeEvent(SPLASH_SOUND_ID);
}
