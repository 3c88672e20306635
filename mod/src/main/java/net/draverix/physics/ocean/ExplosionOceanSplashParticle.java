/*
 * A splash particle variant that keeps OceanSplashParticle's spin, friction, fading and size curve
 * but replaces its size, lifetime, gravity and roll after the base constructor runs. Its tick adds
 * a second removal rule on top of the base's ground check: the particle disappears once the block
 * at its position is not air. Provider builds each instance and gives it a sprite from its set.
 */
package net.draverix.physics.ocean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;

public class ExplosionOceanSplashParticle extends OceanSplashParticle {

    /**
     * One mutable position shared by every instance, reset with the particle's coordinates before
     * each block lookup in tick.
     */
    private static BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();

    public ExplosionOceanSplashParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        // Replaces the base's 0.28–0.83 quad size; the base getQuadSize still scales this value
        // over the particle's life.
        float size = net.draverix.math.Math.random() * 0.9F + 0.3F;
        this.setSize(0.08F, 0.08F);
        // Overrides the base's 11–19 tick lifetime, so the base's life-fraction fades and size
        // curve stretch over this longer span.
        this.setLifetime(net.draverix.math.Math.randomInt(17) + 25);
        this.quadSize = size;
        // Fixed gravity above the base's 0.72–0.92 range, so these particles fall faster than
        // plain splashes.
        this.gravity = 0.981F;
        this.roll = net.draverix.math.Math.random() * 3.1415927F * 2F;
        // Keeping oRoll equal to the new roll stops the first frame interpolating from the roll
        // the base constructor picked.
        this.oRoll = this.roll;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void tick() {
        super.tick();
        // Covers any non-air block, water included, so a particle that re-enters the surface or a
        // solid block vanishes even when not flagged on ground.
        if (!this.level.getBlockState(tmp.set(this.x, this.y, this.z)).isAir()) {
            this.remove();
        }
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            ExplosionOceanSplashParticle splashParticle = new ExplosionOceanSplashParticle(level, x, y, z, xd, yd, zd);
            splashParticle.pickSprite(this.sprite);
            return splashParticle;
        }
    }

}
