/*
 * Makes a smaller, shorter-lived variant of OceanSplashParticle, along with a provider that
 * creates it and gives it a sprite from its set.
 */
package net.draverix.physics.ocean;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** A small ocean splash: half the size and shorter-lived than a splash. */
public class SmallOceanSplashParticle extends OceanSplashParticle {
    public SmallOceanSplashParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        // Halves whatever size the parent constructor set.
        this.quadSize *= 0.5F;
        // nextInt(5) gives 0 to 4, so the lifetime is 6 to 10 ticks.
        this.setLifetime(6 + this.random.nextInt(5));
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            SmallOceanSplashParticle particle = new SmallOceanSplashParticle(level, x, y, z, xd, yd, zd);
            // The sprite comes from the set given to the provider.
            particle.pickSprite(this.sprite);
            return particle;
        }
    }
}
