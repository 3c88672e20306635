/*
 * Registers the weather particles and sounds, then ticks particles built by the registered
 * providers in a small test level to check that each type moves and ends as expected.
 */
package net.draverix.bridge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.draverix.minecraft.weather.WeatherEffects;
import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WeatherParticlesRegistryTest {
    private static Particle create(SimpleParticleType type, ClientLevel level, double y) {
        // A single-sprite provider is enough for the factory; the particle starts at x and z 0.5
        // with zero velocity, so any motion comes from the particle itself.
        FabricSpriteProvider sprites = FabricSpriteProvider.of(List.of(new TextureAtlasSprite(Identifier.parse("physicsmod:x"))));
        return ParticleProviderRegistry.getInstance().getFactory(type).create(sprites).createParticle(type, level, 0.5, y, 0.5, 0, 0, 0);
    }

    @Test
    void startRegistersTheSevenParticlesAndTwoSoundsWhoseProvidersMakeMovingParticles() {
        WeatherParticlesRegistry.register();
        for (String id : List.of("rain", "snow", "dust", "splash", "splash_small", "splash_explosion", "ember"))
            assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(Identifier.fromNamespaceAndPath("physicsmod", id)), id);
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(WeatherEffects.WIND_SOUND_ID));
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(WeatherEffects.SPLASH_SOUND_ID));

        ClientLevel level = new ClientLevel(0, 32);
        // A stone column at y 0 to 2, whose top face at y 3 is what the falling rain meets.
        for (int y = 0; y < 3; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.STONE.defaultBlockState(), 3);
        Particle rain = create(WeatherEffects.PHYSICS_RAIN, level, 10);
        Particle snow = create(WeatherEffects.PHYSICS_SNOW, level, 10);
        Particle ember = create(WeatherEffects.PHYSICS_EMBER, level, 10);
        for (int i = 0; i < 5; i++) {
            rain.tick();
            snow.tick();
            ember.tick();
        }
        // After five ticks from y 10: rain lies below snow, and both lie below the start.
        assertTrue(rain.getY() < snow.getY() && snow.getY() < 10, "rain falls faster than snow");
        assertTrue(ember.getY() > 10, "embers rise");
        // Bounded at 100 ticks so a particle that never lands fails the assertion instead of
        // looping.
        for (int i = 0; i < 100 && rain.isAlive(); i++) rain.tick();
        assertFalse(rain.isAlive(), "rain goes when it lands");
        assertTrue(rain.getY() >= 3, "stopped on the floor");
        // Starting at y 0.5 puts the splash inside the bottom stone block.
        Particle splash = create(WeatherEffects.PHYSICS_SPLASH_EXPLOSION, level, 0.5);
        splash.tick();
        assertFalse(splash.isAlive(), "an explosion splash inside a block goes");
    }
}
