/*
 * Converts IEEE 754 half-precision values to floats, either one at a time or by pulling the first
 * three channels out of a buffer of packed four-channel 16-bit pixels in native byte order.
 */
package net.draverix.render.fft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class OceanHalfFloat {

    private OceanHalfFloat() {
    }

    static float decode(short value) {
        int bits = value & 0xFFFF;
        int sign = (bits & 0x8000) << 16;
        int exponent = (bits >>> 10) & 0x1F;
        int fraction = bits & 0x03FF;
        if (exponent == 0) {
            if (fraction == 0) {
                return Float.intBitsToFloat(sign);
            }
            // Subnormal halves have no implicit leading one, so the value is the fraction times
            // 2^-24; for example, fraction 1 gives about 5.96e-8.
            return (sign == 0 ? 1.0F : -1.0F) * Math.scalb(fraction, -24);
        }
        if (exponent == 31) {
            return Float.intBitsToFloat(sign | 0x7F800000 | (fraction << 13));
        }
        // The exponent bias goes from 15 to 127 by adding 112, and the 10-bit fraction moves up 13
        // bits to fill the 23-bit float mantissa.
        return Float.intBitsToFloat(sign | ((exponent + 112) << 23) | (fraction << 13));
    }

    static float[] decodeRgb(ByteBuffer source, int pixels) {
        ByteBuffer input = source.slice().order(ByteOrder.nativeOrder());
        float[] rgb = new float[Math.multiplyExact(pixels, 3)];
        for (int pixel = 0; pixel < pixels; pixel++) {
            // Each pixel spans four shorts (8 bytes), so pixel 2 starts at byte 16; the fourth
            // channel is never read.
            int base = pixel * Short.BYTES * 4;
            rgb[pixel * 3] = decode(input.getShort(base));
            rgb[pixel * 3 + 1] = decode(input.getShort(base + Short.BYTES));
            rgb[pixel * 3 + 2] = decode(input.getShort(base + 2 * Short.BYTES));
        }
        return rgb;
    }
}
