/*
 * Holds one ocean chunk's model and wave offsets with its tessellation and distant-ocean
 * distances, and writes them as seven std140 floats when the dynamic GPU data storage serializes
 * it.
 */
package net.draverix.render.util;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

public record OceanChunkUniform(
        float modelOffsetX,
        float modelOffsetY,
        float modelOffsetZ,
        float waveOffsetX,
        float waveOffsetZ,
        float tessellationDistance,
        float distantOceanDistance) implements DynamicGpuDataStorage.DynamicGpuData {

    @Override
    public void write(ByteBuffer byteBuffer) {
        // The call order is the member order the shader's uniform block must declare.
        Std140Builder.intoBuffer(byteBuffer)
                .putFloat(this.modelOffsetX)
                .putFloat(this.modelOffsetY)
                .putFloat(this.modelOffsetZ)
                .putFloat(this.waveOffsetX)
                .putFloat(this.waveOffsetZ)
                .putFloat(this.tessellationDistance)
                .putFloat(this.distantOceanDistance);
    }
}
