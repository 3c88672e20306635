/*
 * Computes the on-screen size and opacity of a pixel-smoke puff from its age, remaining life,
 * neighbour count and glow. Shape is eased in with age, and the puff both grows and fades as life
 * falls from 2 to 0.
 */
package net.draverix.physics.smoke;

/**
 * Pixel-smoke appearance math: size growth, dispersion and opacity.
 */
final class PixelSmokeAppearance {
    static final double STEP = 0.025;
    static final double SPEED = 0.55;

    /**
     * Smoothstep (3v² − 2v³) after clamping to [0,1], so 0 maps to 0, 0.5 to 0.5 and 1 to 1, with
     * zero slope at both ends.
     */
    static float smooth(float value) {
        value = Math.clamp(value, 0.0f, 1.0f);
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Life of 2 or more gives smooth(0) = 0; life 0 gives smooth(1) = 1.
     */
    static float dispersion(float life) {
        return smooth(1.0f - life / 2.0f); // 0 newborn -> 1 fully dispersed
    }

    static float expansion(float life) {
        return 1.0f + 1.4f * dispersion(life); // 1x -> 2.4x as the nebula disperses
    }

    /**
     * Snaps the size to a 1/16 grid with a floor of 1/16. Example: size 1, age 0.4 and life 2 give
     * 1 × 0.6 × 1 = 0.6, and 9.6 sixteenths round to 10, so the result is 0.625.
     */
    static float width(float quantizedSize, float age, float life) {
        float size = quantizedSize * Math.min(1.0f, age * 1.5f) * expansion(life);
        return Math.max(1, Math.round(size * 16.0f)) / 16.0f;
    }

    static float opacity(float size, float age, float life, float count, float glow) {
        // Fades exponentially only once life drops below 2; life 1 gives 1 − 2^-5 = 0.96875.
        float residence = life >= 2.0f
                ? 1.0f
                : 1.0f - (float) Math.pow(2.0, -10.0f * Math.max(0.0f, life) / 2.0f);
        // Counts of 1 to 7 map linearly to a density of 0 to 1.
        float density = Math.clamp((count - 1.0f) / 6.0f, 0.0f, 1.0f);
        float coverage = 0.3f + 0.7f * smooth(size / 1.7f);
        float expansion = expansion(life);
        // Dividing by expansion squared keeps the puff's total opacity roughly constant as its
        // area grows; the result is capped at 0.85.
        float opacity = smooth(age / 0.4f) * residence * (0.9f + 0.55f * density) *
                (0.65f + 0.7f * glow) * 0.42f * coverage / (expansion * expansion);
        return Math.min(0.85f, opacity);
    }
}
