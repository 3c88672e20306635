/*
 * Holds two 3-component vectors and writes them back to back as std140 vec3 values.
 */
package net.draverix.render.util;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

import org.joml.Vector3fc;

public record LightUniform(Vector3fc light1, Vector3fc light2) implements DynamicGpuDataStorage.DynamicGpuData {

	@Override
	public void write(ByteBuffer byteBuffer) {
		// std140 aligns each vec3 to 16 bytes, so light2 starts at offset 16, not 12.
		Std140Builder.intoBuffer(byteBuffer)
				.putVec3(light1)
				.putVec3(light2);
	}

}
