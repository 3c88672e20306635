/*
 * Checks CPU-side parts of the FFT ocean. Settings read from JSON are clamped, raise a revision
 * counter and write back. The analytic height sampler changes with time and with position.
 * Half-precision floats decode to the expected values.
 */
package net.draverix.render.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class FftOceanTest {
    @Test
    void settingsReadClampAndWriteBack() {
        FftOceanSettings settings = new FftOceanSettings();
        int revision = settings.spectrumRevision;
        settings.read(JsonParser.parseString("{\"windTurbulence\": 0.5}").getAsJsonObject());
        assertEquals(0.5f, settings.windTurbulence);
        // The read must raise spectrumRevision above the value it had before the read; the test
        // only checks that the value grew, not by how much.
        assertTrue(settings.spectrumRevision > revision);
        assertEquals(0.5f, settings.write().get("windTurbulence").getAsFloat());

        settings.read(JsonParser.parseString("{\"windTurbulence\": 3}").getAsJsonObject());
        // An out-of-range 3 is stored as 1, the upper clamp. The empty object read next has no
        // key, so the clamped 1 stays rather than going back to a default.
        assertEquals(1f, settings.windTurbulence);
        settings.read(new JsonObject());
        assertEquals(1f, settings.windTurbulence);
    }

    @Test
    void analyticSamplerMovesWithTimeAndPosition() {
        FftOceanSettings settings = new FftOceanSettings();
        double here = FftOceanCpuSampler.height(settings, 10.0, 3.0, 4.0, 0.0, 0.0, 1f, 1f);
        double later = FftOceanCpuSampler.height(settings, 12.5, 3.0, 4.0, 0.0, 0.0, 1f, 1f);
        double elsewhere = FftOceanCpuSampler.height(settings, 10.0, 40.0, -7.0, 0.0, 0.0, 1f, 1f);
        assertNotEquals(here, later);
        assertNotEquals(here, elsewhere);
        // With 0 as the first float argument, and the same time and position as the first call,
        // the height must be exactly 0.0.
        assertEquals(0.0, FftOceanCpuSampler.height(settings, 10.0, 3.0, 4.0, 0.0, 0.0, 0f, 1f));
    }

    @Test
    void halfFloatsDecode() {
        assertEquals(0f, OceanHalfFloat.decode((short) 0x0000));
        assertEquals(1f, OceanHalfFloat.decode((short) 0x3C00));
        assertEquals(-2f, OceanHalfFloat.decode((short) 0xC000));
        assertEquals(Float.POSITIVE_INFINITY, OceanHalfFloat.decode((short) 0x7C00));
        // 0x0001 is the smallest subnormal half: exponent field 0 and mantissa 1, giving 1/1024 ×
        // 2^-14 = 2^-24. The decoder must therefore take its subnormal path here.
        assertEquals((float) Math.pow(2, -24), OceanHalfFloat.decode((short) 0x0001));
    }
}
