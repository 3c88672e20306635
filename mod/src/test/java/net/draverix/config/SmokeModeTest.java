/*
 * Checks how SmokeMode.read picks a mode from a parsed config object. A smokeMode string matched
 * without regard to case takes priority over the older boolean keys. Without a usable string, the
 * mode follows those booleans, and it is PIXELATED when they are absent.
 */
package net.draverix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class SmokeModeTest {
    private static SmokeMode read(String json) {
        return SmokeMode.read(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void readsTheModeIgnoringCase() {
        assertEquals(SmokeMode.VOLUMETRIC, read("{\"smokeMode\": \"volumetric\"}"));
        // smokeMode is present, so smokePhysics true has no effect.
        assertEquals(SmokeMode.OFF, read("{\"smokeMode\": \"OFF\", \"smokePhysics\": true}"));
    }

    @Test
    void fallsBackToTheOldBooleans() {
        assertEquals(SmokeMode.PIXELATED, read("{}"));
        assertEquals(SmokeMode.PIXELATED, read("{\"smokeMode\": \"unknown\"}"));
        // With smokePhysics false, the pixelated flag gives OFF, while the volumetric flag on the
        // next line still gives VOLUMETRIC.
        assertEquals(SmokeMode.OFF, read("{\"smokePhysics\": false, \"pixelatedFireAndSmoke\": true}"));
        assertEquals(SmokeMode.VOLUMETRIC, read("{\"smokePhysics\": false, \"smokeVolumetricPhysics\": true}"));
        assertEquals(SmokeMode.PIXELATED, read("{\"smokeVolumetricPhysics\": true, \"pixelatedFireAndSmoke\": true}"));
    }
}
