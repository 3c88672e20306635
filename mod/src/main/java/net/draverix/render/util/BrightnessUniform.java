/*
 * Holds a light coordinate pair and an overlay coordinate pair, written as four consecutive std140
 * ints (16 bytes) into a dynamic GPU uniform buffer.
 */
package net.draverix.render.util;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

public record BrightnessUniform(int lightU, int lightV, int overlayU, int overlayV) implements DynamicGpuDataStorage.DynamicGpuData {

	@Override
	public void write(ByteBuffer byteBuffer) {
		// The field order here sets the byte layout the shader block must match.
		Std140Builder.intoBuffer(byteBuffer)
				.putInt(lightU)
				.putInt(lightV)
				.putInt(overlayU)
				.putInt(overlayV);
	}

}
