/*
 * Holds six floats, three model offsets, two wave offsets and a tessellation distance, written in
 * declaration order as a std140 block.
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
		float tessellationDistance
) implements DynamicGpuDataStorage.DynamicGpuData {

	@Override
	public void write(ByteBuffer byteBuffer) {
		// Scalar floats need only 4-byte alignment, so these take offsets 0 through 20, 24 bytes
		// with no gaps.
		Std140Builder.intoBuffer(byteBuffer)
				.putFloat(modelOffsetX)
				.putFloat(modelOffsetY)
				.putFloat(modelOffsetZ)
				.putFloat(waveOffsetX)
				.putFloat(waveOffsetZ)
				.putFloat(tessellationDistance);
	}

}
