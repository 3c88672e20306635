/*
 * Defines a swaying snow flake particle and its provider; each flake sways on its own phase and,
 * once grounded, is cut to a short remaining life.
 */
package net.draverix.minecraft.weather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** A snow flake: drifts down slowly, swaying, and melts away on the ground. */
public class SnowParticle extends SingleQuadParticle {
    /**
     * A random start angle in [0, 2π) keeps neighbouring flakes from swaying in step.
     */
    private final float swayPhase;

    public SnowParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.gravity = 0.15F;
        this.friction = 0.9F;
        this.quadSize = 0.05F + this.random.nextFloat() * 0.05F;
        this.swayPhase = this.random.nextFloat() * 6.2831855F;
        this.setLifetime(200);
    }

    @Override
    public void tick() {
        // The push is added before the base tick so this tick's movement uses it; the angle
        // advances 0.1 radian per tick, one full sway about every 63 ticks, adding at most 0.002
        // per tick on each axis.
        this.xd += Math.sin(this.age * 0.1F + this.swayPhase) * 0.002;
        this.zd += Math.cos(this.age * 0.1F + this.swayPhase) * 0.002;
        super.tick();
        // Landing jumps age to 20 ticks before the end of the 200-tick lifetime, so age 50 becomes
        // 180; a flake already past 180 keeps its age.
        if (this.onGround && this.age < this.lifetime - 20) this.age = this.lifetime - 20;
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
            SnowParticle particle = new SnowParticle(level, x, y, z, xd, yd, zd);
            particle.pickSprite(this.sprite);
            return particle;
        }
    }
}
