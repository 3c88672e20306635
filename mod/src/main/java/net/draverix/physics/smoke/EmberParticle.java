/*
 * A small client particle that drifts upward, slows each tick and fades from yellow to red while
 * it shrinks. The nested Provider builds one particle per spawn and gives it a random sprite from
 * the set.
 */
package net.draverix.physics.smoke;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** An ember: rises from a fire, shrinks and cools from yellow to red as it ages. */
public class EmberParticle extends SingleQuadParticle {
    private final float startSize;

    public EmberParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        // Negative gravity makes the particle rise. Friction 0.96 scales its velocity each tick.
        this.gravity = -0.1F;
        this.friction = 0.96F;
        // The start size is picked once, from 0.03 to 0.06, so each particle shrinks from its own
        // size.
        this.startSize = 0.03F + this.random.nextFloat() * 0.03F;
        this.quadSize = this.startSize;
        // Lifetime is 30 to 59 ticks, since nextInt(30) gives 0 to 29.
        this.setLifetime(30 + this.random.nextInt(30));
    }

    @Override
    public void tick() {
        // The base tick runs first so that age is already advanced when size and colour are
        // derived.
        super.tick();
        float life = (float) this.age / this.lifetime;
        // Size falls linearly to zero. At half its life a particle is half its start size, with
        // colour (1, 0.4, 0.1).
        this.quadSize = this.startSize * (1.0F - life);
        this.setColor(1.0F, 0.8F * (1.0F - life), 0.2F * (1.0F - life));
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            EmberParticle particle = new EmberParticle(level, x, y, z, xd, yd, zd);
            // Each spawned particle picks its own sprite from the provider's set.
            particle.pickSprite(this.sprite);
            return particle;
        }
    }
}
