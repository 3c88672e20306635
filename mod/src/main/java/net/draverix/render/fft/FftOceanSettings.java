/*
 * Holds the tunable parameters of the FFT ocean along with fixed per-cascade tables. Values come
 * from reset, from applyOceanControls with a few user sliders, or from read with JSON, which then
 * sanitizes every field into its allowed range. spectrumRevision is a change counter bumped when
 * something affecting the wave spectrum is touched.
 */
package net.draverix.render.fft;

import com.google.gson.JsonObject;

public final class FftOceanSettings {
    public static final int CASCADE_COUNT = 4;
    public static final float CLEAR_WEATHER_WIND_SCALE = 1.45f;
    public static final float CLEAR_WEATHER_STRENGTH_BIAS = 3.0f;
    public static final float SPEED_SCALE = 0.77f;
    /**
     * Per-cascade tables indexed 0 to CASCADE_COUNT - 1; the uniform writes the first two, and the
     * CPU sampler uses the height scales.
     */
    public static final float[] DOMAIN_SIZES = {5f, 20f, 100f, 600f};
    public static final float[] DOMAIN_VISIBLE_AREAS = {40f, 160f, 800f, 1000f};
    public static final float[] DOMAIN_HEIGHT_SCALES = {
        0.50f, 0.50f, 0.60f, 0.90f
    };

    public int simulationResolution;
    public int fftCascades;
    public float windSpeed;
    public float windRotationDegrees;
    public float windTurbulence;
    public float timeScale;
    public float wavesAreaScale;
    public float displacementScale;
    public boolean oceanFoam;
    public float foamTextureContrast, foamTextureScaleMultiplier;
    public float oceanFoamStrength;
    public float oceanFoamLifetimeMultiplier;
    /**
     * Only increases, so comparing it with a stored value shows whether the spectrum was touched
     * since.
     */
    public int spectrumRevision;

    public FftOceanSettings() {
        reset();
    }

    public void reset() {
        simulationResolution = 256;
        fftCascades = CASCADE_COUNT;
        windSpeed = 7.3f;
        windRotationDegrees = 122f;
        windTurbulence = 0.096f;
        timeScale = 1f;
        wavesAreaScale = 1f;
        displacementScale = 1f;
        oceanFoam = true;
        foamTextureContrast = 2.25f;
        foamTextureScaleMultiplier = 1f;
        oceanFoamStrength = 0.35f;
        oceanFoamLifetimeMultiplier = 0.9f;
        // A reset counts as a spectrum change even when the values were already the defaults.
        touchSpectrum();
    }

    public void touchSpectrum() {
        spectrumRevision++;
    }

    public void applyOceanControls(float detail, float waveHeight, float horizontalScale,
                                   float foamAmount) {
        // Detail maps to three resolutions: below 0.34 gives 64, below 0.67 gives 128, otherwise
        // 256; for example 0.5 gives 128, and NaN fails both tests and gives 256.
        int requestedResolution = detail < 0.34f ? 64 : detail < 0.67f ? 128 : 256;
        // The revision is bumped only when the resolution actually changes.
        if (simulationResolution != requestedResolution) {
            simulationResolution = requestedResolution;
            touchSpectrum();
        }
        fftCascades = CASCADE_COUNT;
        windSpeed = 7.3f;
        timeScale = 1f;
        wavesAreaScale = finiteClamp(horizontalScale, 0.1f, 2f, 1f);
        displacementScale = finiteClamp(waveHeight, 0f, 2f, 1f);
        // NaN or any non-positive amount turns foam off.
        oceanFoam = foamAmount > 0f;
        foamTextureContrast = 2.25f;
        foamTextureScaleMultiplier = 1f;
        // Strength is 0.4375 per unit of foamAmount, capped at 0.875, so a foamAmount of 2 or more
        // reaches the cap; a non-finite product gives 0.35.
        oceanFoamStrength = finiteClamp(foamAmount * 0.4375f, 0f, 0.875f, 0.35f);
        oceanFoamLifetimeMultiplier = 0.9f;
    }

    /**
     * Only windTurbulence is read; sanitize then clamps every field, and the revision is bumped on
     * each read.
     */
    public void read(JsonObject object) {
        if (object == null) {
            return;
        }
        windTurbulence = number(object, "windTurbulence", windTurbulence);
        sanitize();
        touchSpectrum();
    }

    public JsonObject write() {
        JsonObject result = new JsonObject();
        put(result, "windTurbulence", windTurbulence);
        return result;
    }

    public void setWindRotationDegrees(float value) {
        windRotationDegrees = normalizeDegrees(value, 122f);
    }

    private static float normalizeDegrees(float value, float fallback) {
        if (!Float.isFinite(value)) return fallback;
        // The float remainder keeps the sign, so -30 stays -30 and becomes 330; adding 360 to a
        // tiny negative can round to exactly 360, which the final check maps to 0.
        float normalized = value % 360f;
        if (normalized < 0f) normalized += 360f;
        return normalized >= 360f ? 0f : normalized;
    }

    private void sanitize() {
        // Resolutions other than 32, 64, 128 or 256 fall back to 256.
        if (simulationResolution != 32 && simulationResolution != 64
            && simulationResolution != 128 && simulationResolution != 256) {
            simulationResolution = 256;
        }
        fftCascades = Math.max(1, Math.min(CASCADE_COUNT, fftCascades));
        windSpeed = finiteClamp(windSpeed, 0.1f, 80f, 7.3f);
        windRotationDegrees = normalizeDegrees(windRotationDegrees, 122f);
        windTurbulence = finiteClamp(windTurbulence, 0f, 1f, 0.096f);
        timeScale = finiteClamp(timeScale, 0f, 8f, 1f);
        wavesAreaScale = finiteClamp(wavesAreaScale, 0.1f, 8f, 1f);
        displacementScale = finiteClamp(displacementScale, 0f, 4f, 1f);
        foamTextureContrast = finiteClamp(foamTextureContrast, 0.1f, 8f, 2.25f);
        foamTextureScaleMultiplier = finiteClamp(foamTextureScaleMultiplier, 0.05f, 8f, 1f);
        oceanFoamStrength = finiteClamp(oceanFoamStrength, 0f, 4f, 0.35f);
        oceanFoamLifetimeMultiplier = finiteClamp(oceanFoamLifetimeMultiplier, 0f, 1f, 0.9f);
    }

    private static float finiteClamp(float value, float minimum, float maximum, float fallback) {
        // Non-finite input yields the fallback rather than a clamped value.
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
    }

    private static float number(JsonObject object, String key, float fallback) {
        try {
            // A missing key makes get return null, and the resulting exception, like a non-numeric
            // value, yields the fallback.
            return object.get(key).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static void put(JsonObject object, String key, float value) {
        object.addProperty(key, value);
    }
}
