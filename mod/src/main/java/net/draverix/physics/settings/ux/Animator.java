package net.draverix.physics.settings.ux;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class Animator {
	/**
	 * Adds one textured quad, corners clockwise from the top left: (x, y) takes (u0, v0) and
	 * (x + width, y + height) takes (u1, v1).
	 */
	public static void drawRect(BufferBuilder builder, Matrix4f matrix, float x, float y, float width, float height, float z,
			float u0, float u1, float v0, float v1, int argb) {
		builder.addVertex(matrix, x, y + height, z).setUv(u0, v1).setColor(argb);
		builder.addVertex(matrix, x + width, y + height, z).setUv(u1, v1).setColor(argb);
		builder.addVertex(matrix, x + width, y, z).setUv(u1, v0).setColor(argb);
		builder.addVertex(matrix, x, y, z).setUv(u0, v0).setColor(argb);
	}
}
