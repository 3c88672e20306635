/*
 * Packs the per-frame FFT ocean parameters into the 80-byte uniform block bound as
 * PhysicsFftOcean.
 */
package net.draverix.render.fft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

record FftOceanUniform(float areaScale, float displacementScale, float time, float weather, float contrast, float textureScale, float opacity, int foam, int cascades) implements DynamicGpuDataStorage.DynamicGpuData {
    static final int BYTES = 80;
    @Override public void write(ByteBuffer target) {
        // Absolute puts on a native-order slice fill the block starting at the target's position
        // without moving it. Offsets 0 to 31 hold the domain tables, 60 and 76 are zero padding,
        // and 72 is a constant 1.
        ByteBuffer bytes = target.slice().order(ByteOrder.nativeOrder());
        for (int i = 0; i < 4; i++) {
            bytes.putFloat(i * 4, FftOceanSettings.DOMAIN_SIZES[i]);
            bytes.putFloat(16 + i * 4, FftOceanSettings.DOMAIN_VISIBLE_AREAS[i]);
        }
        bytes.putFloat(32, areaScale).putFloat(36, displacementScale);
        bytes.putFloat(40, time).putFloat(44, weather);
        bytes.putFloat(48, contrast).putFloat(52, textureScale);
        bytes.putFloat(56, opacity).putInt(60, 0);
        bytes.putInt(64, foam).putInt(68, cascades).putInt(72, 1).putInt(76, 0);
    }
}
