/*
 * Defines a slow, short-lived dust mote particle and the provider the particle engine uses to
 * create it with a sprite from its set.
 */
package net.draverix.minecraft.weather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** A dust mote: floats with the air it is given, barely sinking, and fades out. */
public class DustParticle extends SingleQuadParticle {
    public DustParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        // Small gravity and 0.96 velocity damping per tick let the given velocity carry it while
        // it sinks slowly.
        this.gravity = 0.02F;
        this.friction = 0.96F;
        // Size runs from 0.04 to under 0.08; lifetime runs from 60 to 99 ticks.
        this.quadSize = 0.04F + this.random.nextFloat() * 0.04F;
        this.setColor(0.8F, 0.72F, 0.55F);
        this.setLifetime(60 + this.random.nextInt(40));
    }

    @Override
    public void tick() {
        super.tick();
        // Alpha falls linearly with age after the base tick: at age 40 of a lifetime of 80 it is
        // 0.5.
        this.setAlpha(1.0F - (float) this.age / this.lifetime);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            DustParticle particle = new DustParticle(level, x, y, z, xd, yd, zd);
            // The sprite is picked at random from the set.
            particle.pickSprite(this.sprite);
            return particle;
        }
    }
}
