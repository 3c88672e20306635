package net.draverix.physics.liquid.compute;

/** Sizes and solver constants of the particle liquid, from the particle radius. */
public final class LiquidComputeConfig {
    private LiquidComputeConfig() {
    }

    /** Distance between neighbouring particles at rest. */
    public static float particleSpacing(float radius) {
        return 2.0F * radius;
    }

    /** Distance from a surface within which a particle counts as touching it. */
    public static float contactVelocityBand(float radius) {
        return 0.5F * radius;
    }

    /** Mass of one particle: water's rest density times the cube of the spacing. */
    public static float particleMass(float radius) {
        float spacing = particleSpacing(radius);
        return 1000.0F * spacing * spacing * spacing;
    }

    /** Kernel radius of the density constraint: two particle spacings. */
    public static float smoothingRadius(float radius) {
        return 2.0F * particleSpacing(radius);
    }

    /** Relaxation added to the constraint's gradient sum. */
    public static float pbfLambdaEpsilon(float radius) {
        float spacing = particleSpacing(radius);
        return 1.0F / (spacing * spacing);
    }

    /** Largest magnitude of a particle's constraint multiplier. */
    public static float pbfLambdaLimit(float radius) {
        float spacing = particleSpacing(radius);
        return 0.5F * spacing * spacing;
    }

    /** Strength of the artificial pressure that keeps particles from clumping. */
    public static float pbfArtificialPressure(float radius) {
        float spacing = particleSpacing(radius);
        return 0.05F * spacing * spacing;
    }
}
