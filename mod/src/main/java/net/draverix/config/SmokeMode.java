/*
 * Smoke rendering choice, with each constant carrying its translation key. It is read from JSON,
 * with a fallback to older boolean options.
 */
package net.draverix.config;

import com.google.gson.JsonObject;

import java.util.Locale;

public enum SmokeMode {
    OFF("options.off"),
    PIXELATED("physicsmod.enum.smokemode.pixelated"),
    VOLUMETRIC("physicsmod.enum.smokemode.volumetric");

    public final String translationKey;

    SmokeMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public static SmokeMode read(JsonObject config) {
        // A missing key or an unknown name throws, and the exception falls through to the legacy
        // keys.
        try {
            return SmokeMode.valueOf(config.get("smokeMode").getAsString().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
        }

        // Fall back to the older boolean options
        boolean classic = readBoolean(config, "smokePhysics", true);
        boolean volumetric = readBoolean(config, "smokeVolumetricPhysics", false);
        // For example, smokePhysics false with smokeVolumetricPhysics absent gives OFF.
        if (!classic && !volumetric) {
            return OFF;
        }
        if (readBoolean(config, "pixelatedFireAndSmoke", false)) {
            return PIXELATED;
        }
        // With every key absent, classic is true and volumetric false, so the result is PIXELATED.
        return volumetric ? VOLUMETRIC : PIXELATED;
    }

    private static boolean readBoolean(JsonObject config, String key, boolean fallback) {
        try {
            // A missing key throws here and yields the fallback.
            return config.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
