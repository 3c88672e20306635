package net.draverix.physics.ocean;

import net.draverix.config.ConfigClient;
import net.minecraft.class_2400;
import net.minecraft.class_3532;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4003;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;

public class OceanSplashParticle extends class_4003 {

    private final float baseAlpha;
    private final float spin;

    public OceanSplashParticle(class_638 level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        float f = 0.28F + this.field_3840.method_43057() * 0.55F;
        this.method_3080(0.08F, 0.08F);
        this.method_3077(11 + this.field_3840.method_43048(9));
        this.field_17867 = f;
        this.field_3844 = 0.72F + this.field_3840.method_43057() * 0.2F;
        this.field_28786 = 0.96F;
        this.field_3839 = this.field_3840.method_43057() * 3.1415927F * 2F;
        this.field_3857 = this.field_3839;
        this.spin = (this.field_3840.method_43057() - 0.5F) * 0.045F;
        this.field_3852 = xd;
        this.field_3869 = yd;
        this.field_3850 = zd;
        this.baseAlpha = class_3532.method_15363(ConfigClient.oceanParticleAlpha, 0.0F, 1.0F) * (0.8F + this.field_3840.method_43057() * 0.2F);
        this.method_3084(0.92F, 0.97F, 1.0F);
    }

    public void method_3070() {
        this.field_3857 = this.field_3839;
        this.field_3839 += this.spin;
        super.method_3070();
        if (field_3845) {
            method_3085();
        }
    }

    // Smoothstep of n between f0 and f1, clamped to [0, 1].
    private static float smooth(float f0, float f1, float n) {
        float t = class_3532.method_15363((n - f0) / (f1 - f0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public float method_18132(float n) {
        float life = class_3532.method_15363((this.field_3866 + n) / this.field_3847, 0.0F, 1.0F);
        float blossom = smooth(0.0F, 0.35F, life);
        float collapse = smooth(0.6F, 1.0F, life);
        return this.field_17867 * (0.78F + 0.3F * blossom) * (1.0F - 0.25F * collapse);
    }

    public void method_3074(class_4588 vertexConsumer, class_4184 camera, float n) {
        float life = class_3532.method_15363((this.field_3866 + n) / this.field_3847, 0.0F, 1.0F);
        float fadeIn = smooth(0.0F, 0.08F, life);
        float fadeOut = 1.0F - smooth(0.18F, 1.0F, life);
        this.method_3083(fadeIn * fadeOut * baseAlpha);
        super.method_3074(vertexConsumer, camera, n);
    }

    public double getX(float n) {
        return class_3532.method_16436(n, this.field_3858, this.field_3874);
    }

    public double getY(float n) {
        return class_3532.method_16436(n, this.field_3838, this.field_3854);
    }

    public double getZ(float n) {
        return class_3532.method_16436(n, this.field_3856, this.field_3871);
    }

    public class_3999 method_18122() {
        return class_3999.field_17829;
    }

    public static class Provider implements class_707<class_2400> {

        private final class_4002 sprite;

        public Provider(class_4002 sprites) {
            this.sprite = sprites;
        }

        @Override
        public class_703 method_3090(class_2400 type, class_638 level, double x, double y, double z, double xd, double yd, double zd) {
            OceanSplashParticle splashParticle = new OceanSplashParticle(level, x, y, z, xd, yd, zd);
            splashParticle.method_18140(this.sprite);
            return splashParticle;
        }
    }

}
