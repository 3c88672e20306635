package net.draverix.physics.smoke;

/** Look of a smoke particle: smoke, or steam (drawn whiter by the renderers). */
public enum SmokeParticleStyle {
    SMOKE,
    STEAM
}
