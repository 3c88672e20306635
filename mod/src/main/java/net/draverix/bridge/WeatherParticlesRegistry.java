/*
 * Adds the mod's particle types to the game's particle registry under the physicsmod namespace,
 * then adds wind and splash sound events to the sound registry. Each particle type is paired with
 * a client-side provider whose constructor reference builds its particles. The type objects and
 * sound events come from WeatherEffects constants, so this method only binds them to identifiers
 * and factories.
 */
package net.draverix.bridge;

import net.draverix.minecraft.weather.DustParticle;
import net.draverix.minecraft.weather.RainParticle;
import net.draverix.minecraft.weather.SnowParticle;
import net.draverix.minecraft.weather.WeatherEffects;
import net.draverix.physics.ocean.ExplosionOceanSplashParticle;
import net.draverix.physics.ocean.OceanSplashParticle;
import net.draverix.physics.ocean.SmallOceanSplashParticle;
import net.draverix.physics.smoke.EmberParticle;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class WeatherParticlesRegistry {

    /**
     * Each particle type is entered into the registry right before its provider is attached, and
     * every registry and provider call uses the same WeatherEffects constant.
     */
    public static void register() {
        //Particles
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "rain"), WeatherEffects.PHYSICS_RAIN);
        // The provider is keyed by the particle type object itself. Passing a different instance
        // than the one registered above would give that instance the provider instead of the
        // registered type.
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_RAIN, RainParticle.Provider::new);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "snow"), WeatherEffects.PHYSICS_SNOW);
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_SNOW, SnowParticle.Provider::new);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "dust"), WeatherEffects.PHYSICS_DUST);
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_DUST, DustParticle.Provider::new);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "splash"), WeatherEffects.PHYSICS_SPLASH);
        // The three splash variants have separate identifiers and providers. This lets callers
        // spawn normal, small and explosion splashes independently of each other.
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_SPLASH, OceanSplashParticle.Provider::new);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "splash_small"), WeatherEffects.PHYSICS_SPLASH_SMALL);
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_SPLASH_SMALL, SmallOceanSplashParticle.Provider::new);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "splash_explosion"), WeatherEffects.PHYSICS_SPLASH_EXPLOSION);
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_SPLASH_EXPLOSION, ExplosionOceanSplashParticle.Provider::new);
        // The ember particle is built by a class in the smoke package, but it is registered here
        // alongside the weather particles.
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("physicsmod", "ember"), WeatherEffects.PHYSICS_EMBER);
        ParticleProviderRegistry.getInstance().register(WeatherEffects.PHYSICS_EMBER, EmberParticle.Provider::new);

        //Sounds
        Registry.register(BuiltInRegistries.SOUND_EVENT, WeatherEffects.WIND_SOUND_ID, WeatherEffects.WIND_SOUND_EVENT);
        // Unlike the particle identifiers, which are built inline, both sound identifiers are
        // taken from WeatherEffects, so their namespace and path are set there.
        Registry.register(BuiltInRegistries.SOUND_EVENT, WeatherEffects.SPLASH_SOUND_ID, WeatherEffects.SPLASH_SOUND_EVENT);
    }
    
}
