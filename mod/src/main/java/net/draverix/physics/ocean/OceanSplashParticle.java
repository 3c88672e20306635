/*
 * A translucent, spinning splash quad with a short randomized life. The constructor draws size,
 * lifetime, gravity, spin and opacity at random. Each tick advances roll by spin and removes the
 * particle once it lands. At render time the age fraction drives two smoothstep curves: the quad
 * swells early and shrinks late, and alpha fades in quickly, then fades out to zero by the end of
 * life. Provider creates instances and assigns a sprite.
 */
package net.draverix.physics.ocean;

import net.draverix.config.ConfigClient;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;

public class OceanSplashParticle extends SingleQuadParticle {

    /**
     * Peak opacity chosen once; render multiplies it by the fade curves each frame.
     */
    private final float baseAlpha;
    /**
     * Roll change per tick in radians, between -0.0225 and +0.0225.
     */
    private final float spin;

    public OceanSplashParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        // Zero velocities go to the superclass and the real ones are assigned below, so the given
        // values are kept unchanged.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        float size = 0.28F + this.random.nextFloat() * 0.55F;
        this.setSize(0.08F, 0.08F);
        // Lifetime of 11 to 19 ticks, never zero, so the age divisions below are safe.
        this.setLifetime(11 + this.random.nextInt(9));
        this.quadSize = size;
        this.gravity = 0.72F + this.random.nextFloat() * 0.2F;
        this.friction = 0.96F;
        this.roll = this.random.nextFloat() * 3.1415927F * 2F;
        this.oRoll = this.roll;
        this.spin = (this.random.nextFloat() - 0.5F) * 0.045F;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Config opacity clamped to [0, 1], then scaled by 0.8–1.0; with a config value of 0.6
        // this gives 0.48 to 0.6.
        this.baseAlpha = Mth.clamp(ConfigClient.oceanParticleAlpha, 0.0F, 1.0F) * (0.8F + this.random.nextFloat() * 0.2F);
        this.setColor(0.92F, 0.97F, 1.0F);
    }

    public void tick() {
        // Saving the old roll before adding spin lets rendering interpolate between the last two
        // rolls.
        this.oRoll = this.roll;
        this.roll += this.spin;
        super.tick();
        if (onGround) {
            remove();
        }
    }

    // Smoothstep of value between edge0 and edge1, clamped to [0, 1].
    private static float smooth(float edge0, float edge1, float value) {
        // Needs edge1 greater than edge0; every caller here passes that.
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public float getQuadSize(float partialTick) {
        float life = Mth.clamp((this.age + partialTick) / this.lifetime, 0.0F, 1.0F);
        float blossom = smooth(0.0F, 0.35F, life);
        float collapse = smooth(0.6F, 1.0F, life);
        // Factor is 0.78 at birth, 1.08 from 35% to 60% of life, and 1.08 × 0.75 = 0.81 at death.
        return this.quadSize * (0.78F + 0.3F * blossom) * (1.0F - 0.25F * collapse);
    }

    public void render(VertexConsumer vertexConsumer, Camera camera, float partialTick) {
        float life = Mth.clamp((this.age + partialTick) / this.lifetime, 0.0F, 1.0F);
        // At life 0.04, fadeIn is 0.5 and fadeOut is still 1, so alpha is half of baseAlpha; it
        // reaches 0 at life 1.
        float fadeIn = smooth(0.0F, 0.08F, life);
        float fadeOut = 1.0F - smooth(0.18F, 1.0F, life);
        this.setAlpha(fadeIn * fadeOut * baseAlpha);
        super.render(vertexConsumer, camera, partialTick);
    }

    public double getX(float partialTick) {
        return Mth.lerp(partialTick, this.xo, this.x);
    }

    public double getY(float partialTick) {
        return Mth.lerp(partialTick, this.yo, this.y);
    }

    public double getZ(float partialTick) {
        return Mth.lerp(partialTick, this.zo, this.z);
    }

    /**
     * A translucent sheet is needed for the per-frame alpha to blend.
     */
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
            OceanSplashParticle splashParticle = new OceanSplashParticle(level, x, y, z, xd, yd, zd);
            splashParticle.pickSprite(this.sprite);
            return splashParticle;
        }
    }

}
