/*
 * Holds the parameters of a depth-aware Gaussian blur, laid out in std140 as a 4x4 matrix, two
 * vec4 groups and a trailing int.
 */
package net.draverix.render.util;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

import org.joml.Matrix4fc;

public record GaussianDepthBlurUniform(
		Matrix4fc inverseProjection,
		float offsetX,
		float offsetY,
		float texelSizeX,
		float texelSizeY,
		float p00,
		float blurWorldDistance,
		float paddingX,
		float paddingY,
		int zZeroToOne
) implements DynamicGpuDataStorage.DynamicGpuData {

	@Override
	public void write(ByteBuffer byteBuffer) {
		// The matrix fills bytes 0-63 and the vec4s fill 64-79 and 80-95, so zZeroToOne lands at
		// offset 96. paddingX and paddingY only complete the second vec4.
		Std140Builder.intoBuffer(byteBuffer)
				.putMat4f(inverseProjection)
				.putVec4(offsetX, offsetY, texelSizeX, texelSizeY)
				.putVec4(p00, blurWorldDistance, paddingX, paddingY)
				.putInt(zZeroToOne);
	}

}
