package net.draverix.config;

import net.minecraft.world.level.Level;

/**
 * Client options, read by the simulations each tick. Defaults are the user defaults: smoke and fire on.
 */
public class ConfigClient {
    public static SmokeMode smokeMode = SmokeMode.PIXELATED;
    public static boolean fireVfx = true;
    public static boolean mobFireVfx = true;
    public static boolean windPhysics = true;
    public static double smokePhysicsRange = 64;
    public static int smokeParticleLimit = 2000;
    public static double particleLifetimeSmoke = 8;
    public static double particleLifetimeVarianceSmoke = 4;
    public static double particleDespawnTimeSmoke = 2;
    public static double particleDespawnTimeVarianceSmoke = 1;
    public static double particleLifetimeSmokeVolumetric = 10;
    public static double particleLifetimeVarianceSmokeVolumetric = 5;
    public static double particleDespawnTimeSmokeVolumetric = 3;
    public static double particleDespawnTimeVarianceSmokeVolumetric = 1;
    public static float smokeFire = 0.3f;
    public static float smokeDensity = 1;
    public static float smokeColorRed = 0.35f;
    public static float smokeColorGreen = 0.35f;
    public static float smokeColorBlue = 0.35f;
    public static float smokeDenseColorRed = 0.12f;
    public static float smokeDenseColorGreen = 0.12f;
    public static float smokeDenseColorBlue = 0.12f;
    public static float fireParticleAmount = 1;
    public static float mobFireParticleAmount = 1;
    public static int fireParticleLimit = 4096;
    public static float fireParticleScale = 1;
    public static float fireOpacityPower = 1;
    public static float fireEmissionPower = 1;
    public static boolean pixelatedFireAndSmoke = false;
    public static boolean minecraftBlockBreakParticles = true;
    public static boolean crackPhysicsParticles = false;
    public static double blockPhysicsRange = 32;
    public static float oceanParticleAlpha = 0.8f;

    public static boolean areFireVfxEnabled() {
        return fireVfx;
    }

    public static boolean areMobFireVfxEnabled() {
        return mobFireVfx;
    }

    public static boolean areAnyFireVfxEnabled() {
        return areFireVfxEnabled() || areMobFireVfxEnabled();
    }

    public static boolean arePixelatedSmokeEnabled() {
        return smokeMode == SmokeMode.PIXELATED;
    }

    public static boolean isSmokeSpawningEnabled(Level level) {
        return level != null && smokeMode != SmokeMode.OFF;
    }
}
