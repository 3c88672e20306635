package net.draverix.physics.ocean;

import net.minecraft.class_2338;
import net.minecraft.class_2400;
import net.minecraft.class_4002;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;

public class ExplosionOceanSplashParticle extends OceanSplashParticle {

    private static class_2338.class_2339 tmp = new class_2338.class_2339();

    public ExplosionOceanSplashParticle(class_638 level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        float f = net.draverix.math.Math.random() * 0.9F + 0.3F;
        this.method_3080(0.08F, 0.08F);
        this.method_3077(net.draverix.math.Math.randomInt(17) + 25);
        this.field_17867 = f;
        this.field_3844 = 0.981F;
        this.field_3839 = net.draverix.math.Math.random() * 3.1415927F * 2F;
        this.field_3857 = this.field_3839;
        this.field_3852 = xd;
        this.field_3869 = yd;
        this.field_3850 = zd;
    }

    public void method_3070() {
        super.method_3070();
        if (!this.field_3851.method_8320(tmp.method_10102(this.field_3874, this.field_3854, this.field_3871)).method_26215()) {
            this.method_3085();
        }
    }

    public static class Provider implements class_707<class_2400> {

        private final class_4002 sprite;

        public Provider(class_4002 sprites) {
            this.sprite = sprites;
        }

        @Override
        public class_703 method_3090(class_2400 type, class_638 level, double x, double y, double z, double xd, double yd, double zd) {
            ExplosionOceanSplashParticle splashParticle = new ExplosionOceanSplashParticle(level, x, y, z, xd, yd, zd);
            splashParticle.method_18140(this.sprite);
            return splashParticle;
        }
    }

}
