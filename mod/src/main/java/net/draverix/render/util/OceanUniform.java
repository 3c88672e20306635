/*
 * Holds eight scalar ocean settings, timing, wave, ripple and foam values, written in declaration
 * order as one std140 block.
 */
package net.draverix.render.util;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

public record OceanUniform(
		float oceanTime,
		float globalTime,
		int iterationsNormal,
		float oceanHeight,
		float oceanWaveHorizontalScale,
		float rippleRange,
		float foamAmount,
		float foamOpacity
) implements DynamicGpuDataStorage.DynamicGpuData {

	@Override
	public void write(ByteBuffer byteBuffer) {
		// Every value is 4 bytes with 4-byte alignment, so the block is 32 bytes. iterationsNormal
		// is an int at offset 8, and the shader must read it as an int too.
		Std140Builder.intoBuffer(byteBuffer)
				.putFloat(oceanTime)
				.putFloat(globalTime)
				.putInt(iterationsNormal)
				.putFloat(oceanHeight)
				.putFloat(oceanWaveHorizontalScale)
				.putFloat(rippleRange)
				.putFloat(foamAmount)
				.putFloat(foamOpacity);
	}

}
