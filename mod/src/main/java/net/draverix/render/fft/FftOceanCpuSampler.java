/*
 * Computes the ocean surface displacement at a world point on the CPU. It follows the FFT ocean's
 * rendered waves when a GPU snapshot is available. sample picks one of two paths. When a snapshot
 * of the displacement cascades has been published, it reads that grid with bilinear filtering and
 * inverts the horizontal chop; otherwise it sums a fixed table of sine modes driven by the
 * settings. The snapshot lives in one volatile field shared across threads, set by
 * publishGpuSnapshot and dropped by clearGpuSnapshot, and sample reads it once so one call never
 * mixes two snapshots. height returns only the vertical part.
 */
package net.draverix.render.fft;

import org.joml.Vector3d;

public final class FftOceanCpuSampler {
    private static final double TWO_PI = Math.PI * 2.0;
    private static final int COMPONENT_COUNT = 3;
    /**
     * Fixed-point steps used to find the undisplaced point whose displaced position lands on the
     * requested one; more steps converge further for steep, choppy waves.
     */
    private static final int INVERSE_CHOP_ITERATIONS = 5;

    /**
     * One analytic wave: wavelength in blocks, heading relative to the wind, amplitude, and the
     * cascade index that decides whether it is active and which height scale it uses.
     */
    private record Mode(double wavelength, double angleDegrees, double amplitude, int cascade) {}

    private static final Mode[] MODES = {
        new Mode(1.20, -34.0, 0.035, 0), new Mode(2.40, 8.0, 0.050, 0), new Mode(4.00, 47.0, 0.045, 0),
        new Mode(6.50, -24.0, 0.070, 1), new Mode(11.0, 18.0, 0.095, 1), new Mode(18.0, 58.0, 0.070, 1),
        new Mode(30.0, -18.0, 0.130, 2), new Mode(58.0, 28.0, 0.160, 2), new Mode(92.0, 66.0, 0.110, 2),
        new Mode(150.0, -12.0, 0.190, 3), new Mode(280.0, 30.0, 0.170, 3), new Mode(510.0, -52.0, 0.120, 3)
    };

    /**
     * The displacement array holds CASCADE_COUNT layers of resolution-by-resolution texels, three
     * floats per texel in x, y, z order, with rows running along z.
     */
    private record GpuSnapshot(int resolution, float[] patchLengths, float displacementScale, float[] displacement) {
    }
    /**
     * Per-thread scratch so height can sample without allocating; the vector is overwritten on
     * every call on that thread.
     */
    private static final ThreadLocal<Vector3d> HEIGHT_SCRATCH = ThreadLocal.withInitial(Vector3d::new);
    private static volatile GpuSnapshot gpuSnapshot;

    private FftOceanCpuSampler() {
    }

    public static Vector3d sample(FftOceanSettings settings, double time, double worldX, double worldZ,
            double waveAnchorX, double waveAnchorZ, float waviness,
            float weatherAmplitudeScale, Vector3d result) {
        if (result == null) {
            result = new Vector3d();
        }
        result.zero();

        // Waviness is clamped to [0, 1] and scales the whole result, so zero or a negative value
        // yields no displacement.
        double blend = clamp(waviness, 0.0, 1.0);
        if (blend <= 0.0 || settings == null) {
            return result;
        }

        GpuSnapshot snapshot = gpuSnapshot;
        if (snapshot != null) {
            // Snapshot coordinates are taken relative to the wave anchor; a negative weather scale
            // is raised to zero, which makes sampleGpuSnapshot return zero.
            return sampleGpuSnapshot(snapshot, worldX - waveAnchorX, worldZ - waveAnchorZ, blend,
                    Math.max(weatherAmplitudeScale, 0.0F), result);
        }
        return sampleAnalyticFallback(settings, time, worldX, worldZ, waveAnchorX, waveAnchorZ,
                blend, weatherAmplitudeScale, result);
    }

    static void publishGpuSnapshot(int resolution, float[] patchLengths, float displacementScale,
            float[] displacement) {
        // For resolution 256 this is 256 * 256 * 4 * 3 = 786432 floats; any other length, fewer
        // than four patch lengths or a resolution below 2 leaves the current snapshot in place.
        int expected = resolution * resolution * FftOceanSettings.CASCADE_COUNT * COMPONENT_COUNT;
        if (resolution < 2
            || patchLengths == null || patchLengths.length < FftOceanSettings.CASCADE_COUNT
            || displacement == null || displacement.length != expected)
            return;
        // The first four patch lengths are copied into a new array, while the displacement array
        // is kept as passed in.
        gpuSnapshot = new GpuSnapshot(resolution, new float[] {
            patchLengths[0],
            patchLengths[1],
            patchLengths[2],
            patchLengths[3]
        }, Math.max(displacementScale, 0.0F), displacement);
    }

    static void clearGpuSnapshot() {
        gpuSnapshot = null;
    }

    private static Vector3d sampleGpuSnapshot(GpuSnapshot snapshot, double targetPhaseX, double targetPhaseZ,
            double blend, double weatherAmplitudeScale, Vector3d result) {
        double phaseX = targetPhaseX;
        double phaseZ = targetPhaseZ;
        double scale = snapshot.displacementScale * blend * weatherAmplitudeScale;
        if (scale == 0.0) {
            return result.zero();
        }

        // The rendered surface moves the point at phase P horizontally to P + D(P) * scale, so the
        // point that ends up at the target satisfies P = target - D(P) * scale; this loop iterates
        // that relation, skipping height since only x and z feed it.
        for (int i = 0; i < INVERSE_CHOP_ITERATIONS; i++) {
            sampleRaw(snapshot, phaseX, phaseZ, false, result);
            phaseX = targetPhaseX - result.x * scale;
            phaseZ = targetPhaseZ - result.z * scale;
        }
        // One last lookup at the converged phase, now including height, gives the displacement
        // seen at the target.
        sampleRaw(snapshot, phaseX, phaseZ, true, result);
        return result.mul(scale);
    }

    private static void sampleRaw(GpuSnapshot snapshot, double phaseX, double phaseZ, boolean sampleHeight,
            Vector3d result) {
        result.zero();
        int resolution = snapshot.resolution;
        int layerStride = resolution * resolution * COMPONENT_COUNT;
        int wrapMask = resolution - 1;
        // Power-of-two resolutions wrap with a bit mask; other resolutions fall back to floorMod,
        // and both give an index in [0, resolution).
        boolean powerOfTwo = (resolution & wrapMask) == 0;

        for (int layer = 0; layer < FftOceanSettings.CASCADE_COUNT; layer++) {
            // Patch lengths below 1 are raised to 1 to keep the division well away from zero.
            double patchLength = Math.max(snapshot.patchLengths[layer], 1.0F);
            // Subtracting half a texel puts sample points on texel centres. Example: resolution
            // 256, patch 20, phase 10 gives 127.5, so baseX is 127 and fractX is 0.5, blending
            // texels 127 and 128 equally.
            double texelX = phaseX / patchLength * resolution - 0.5;
            double texelZ = phaseZ / patchLength * resolution - 0.5;
            int baseX = (int) Math.floor(texelX);
            int baseZ = (int) Math.floor(texelZ);
            double fractX = texelX - baseX;
            double fractZ = texelZ - baseZ;
            int x0 = powerOfTwo ? baseX & wrapMask : Math.floorMod(baseX, resolution);
            int z0 = powerOfTwo ? baseZ & wrapMask : Math.floorMod(baseZ, resolution);
            // The right and lower neighbours wrap to 0 at the edge, so the grid tiles without a
            // seam.
            int x1 = x0 + 1 == resolution ? 0 : x0 + 1;
            int z1 = z0 + 1 == resolution ? 0 : z0 + 1;
            int layerOffset = layer * layerStride;

            int i00 = layerOffset + (z0 * resolution + x0) * COMPONENT_COUNT;
            int i10 = layerOffset + (z0 * resolution + x1) * COMPONENT_COUNT;
            int i01 = layerOffset + (z1 * resolution + x0) * COMPONENT_COUNT;
            int i11 = layerOffset + (z1 * resolution + x1) * COMPONENT_COUNT;
            float[] data = snapshot.displacement;

            // Each cascade adds its interpolated contribution, so all layers sum into one
            // displacement.
            result.x += bilinear(data[i00], data[i10], data[i01], data[i11], fractX, fractZ);
            if (sampleHeight) {
                result.y += bilinear(data[i00 + 1], data[i10 + 1], data[i01 + 1], data[i11 + 1],
                        fractX, fractZ);
            }
            result.z += bilinear(data[i00 + 2], data[i10 + 2], data[i01 + 2], data[i11 + 2],
                    fractX, fractZ);
        }
    }

    /**
     * Blends along x on both rows, then along z between them; fractions in [0, 1) keep the result
     * within the range of the four corner values.
     */
    private static double bilinear(double v00, double v10, double v01, double v11, double fractX, double fractZ) {
        double top = v00 + (v10 - v00) * fractX;
        double bottom = v01 + (v11 - v01) * fractX;
        return top + (bottom - top) * fractZ;
    }

    private static Vector3d sampleAnalyticFallback(FftOceanSettings settings, double time,
            double worldX, double worldZ, double waveAnchorX, double waveAnchorZ, double blend,
            float weatherAmplitudeScale, Vector3d result) {
        double windAngle = Math.toRadians(settings.windRotationDegrees);
        // Wind speed is divided by the default 7.3 and squared. With defaults this gives 1.45
        // squared = 2.1025, times the weather scale, clamped to [0.1, 5].
        double baseWindScale = settings.windSpeed * FftOceanSettings.CLEAR_WEATHER_WIND_SCALE
            / 7.3;
        double windScale = clamp(
            baseWindScale * baseWindScale * Math.max(weatherAmplitudeScale, 0.0F), 0.1, 5.0);
        double x = worldX - waveAnchorX;
        double z = worldZ - waveAnchorZ;

        for (int i = 0; i < MODES.length; i++) {
            Mode mode = MODES[i];
            // Modes in cascades at or beyond the configured count are skipped, so fewer cascades
            // drop the longer waves.
            if (mode.cascade() >= settings.fftCascades)
                continue;
            double angle = windAngle + Math.toRadians(mode.angleDegrees());
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double wavelength = mode.wavelength() * settings.wavesAreaScale;
            // Wavelength is floored at 0.1 so k stays finite; the angular speed uses the
            // deep-water relation omega = sqrt(g k).
            double k = TWO_PI / Math.max(wavelength, 0.1);
            double dispersion = Math.sqrt(9.81 * k);
            // Time is sped up by 1.5, the same factor the renderer writes into its uniform time,
            // and each mode's phase is offset by its index times a constant so the modes do not
            // start in step.
            double phase = k * (dx * x + dz * z) + dispersion * time * 1.50 + i * 1.61803398875;
            double amplitude = mode.amplitude() * windScale * settings.wavesAreaScale;
            double s = Math.sin(phase);
            double c = Math.cos(phase);
            // Height is a sine term scaled by the cascade's height factor, while the horizontal
            // push is a cosine term along the heading, a quarter period apart as in Gerstner
            // waves.
            result.y += amplitude * FftOceanSettings.DOMAIN_HEIGHT_SCALES[mode.cascade()] * s;
            double horizontal = amplitude * 0.85 * c;
            result.x += horizontal * dx;
            result.z += horizontal * dz;
        }
        // Like the snapshot path, the sum is scaled by blend and a non-negative displacement
        // scale.
        return result.mul(blend * Math.max(settings.displacementScale, 0.0));
    }

    public static double height(FftOceanSettings settings, double time, double worldX, double worldZ,
            double waveAnchorX, double waveAnchorZ, float waviness, float weatherAmplitudeScale) {
        // Uses the thread's scratch vector, so y is read out before any later call on the same
        // thread can overwrite it.
        return sample(settings, time, worldX, worldZ, waveAnchorX, waveAnchorZ, waviness,
                weatherAmplitudeScale, HEIGHT_SCRATCH.get()).y;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
