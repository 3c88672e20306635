/*
 * Bundles the per-dispatch ocean settings and hands them to shaders in two forms. apply sets named
 * uniforms on an OpenGL program, and write packs the same values into a fixed byte layout for a
 * buffer. Both forms also carry four domain sizes and four height scales read from
 * FftOceanSettings, so those arrays need at least four entries each. withVertical copies the
 * record with only the vertical flag changed.
 */
package net.draverix.render.fft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/// Parameters shared by every shader and backend that drives the ocean.
record OceanComputeParameters(
        int size,
        int cascades,
        float time,
        boolean vertical,
        float windSpeed,
        float turbulence,
        float windRotation,
        float foamStrength,
        float foamLifetime
) {
    /**
     * Byte size reserved for the packed block that write fills.
     */
    static final int BYTES = 80;

    OceanComputeParameters withVertical(boolean vertical) {
        return new OceanComputeParameters(size, cascades, time, vertical, windSpeed, turbulence,
                windRotation, foamStrength, foamLifetime);
    }

    void apply(FftShaderProgram program) {
        program.set("uSize", size);
        program.set("uCascades", cascades);
        program.set("uTime", time);
        // The boolean travels as the integer 0 or 1, the same encoding write uses.
        program.set("uVertical", vertical ? 1 : 0);
        program.set("uDomainSizes", FftOceanSettings.DOMAIN_SIZES[0], FftOceanSettings.DOMAIN_SIZES[1],
                FftOceanSettings.DOMAIN_SIZES[2], FftOceanSettings.DOMAIN_SIZES[3]);
        program.set("uHeightScales", FftOceanSettings.DOMAIN_HEIGHT_SCALES[0],
                FftOceanSettings.DOMAIN_HEIGHT_SCALES[1], FftOceanSettings.DOMAIN_HEIGHT_SCALES[2],
                FftOceanSettings.DOMAIN_HEIGHT_SCALES[3]);
        program.set("uWindSpeed", windSpeed);
        program.set("uTurbulence", turbulence);
        program.set("uWindRotation", windRotation);
        program.set("uFoamStrength", foamStrength);
        program.set("uFoamLifetime", foamLifetime);
    }

    void write(ByteBuffer destination) {
        // Writes through a native-order slice at absolute indices, so the destination's position
        // does not move and offsets count from it. The layout is four scalars at 0–15, domain
        // sizes at 16–31, height scales at 32–47, then five floats at 48–67.
        ByteBuffer bytes = destination.slice().order(ByteOrder.nativeOrder());
        bytes.putInt(0, size).putInt(4, cascades).putFloat(8, time).putInt(12, vertical ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            bytes.putFloat(16 + i * 4, FftOceanSettings.DOMAIN_SIZES[i]);
            bytes.putFloat(32 + i * 4, FftOceanSettings.DOMAIN_HEIGHT_SCALES[i]);
        }
        bytes.putFloat(48, windSpeed).putFloat(52, turbulence).putFloat(56, windRotation)
                .putFloat(60, foamStrength).putFloat(64, foamLifetime);
    }
}
