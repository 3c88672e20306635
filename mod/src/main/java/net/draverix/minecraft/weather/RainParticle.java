/*
 * Defines a fast-falling rain drop particle and the provider that creates it with a sprite from
 * its set.
 */
package net.draverix.minecraft.weather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** A rain drop: falls fast and goes when it lands. */
public class RainParticle extends SingleQuadParticle {
    public RainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        // Gravity 3.0, against dust's 0.02, makes it fall steeply; 0.98 damping barely slows it.
        this.gravity = 3.0F;
        this.friction = 0.98F;
        this.quadSize = 0.06F;
        // A fixed 40-tick lifetime bounds drops that never land.
        this.setLifetime(40);
    }

    @Override
    public void tick() {
        super.tick();
        // Checked after the base tick has moved it, so the drop is removed on the very tick it
        // lands.
        if (this.onGround) this.remove();
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Drawn on the translucent particle sheet, so sprite alpha is respected.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            RainParticle particle = new RainParticle(level, x, y, z, xd, yd, zd);
            particle.pickSprite(this.sprite);
            return particle;
        }
    }
}
