/*
 * Lets a BoundingBoxGetter act as a Sodium VertexBufferWriter. Vertices pushed by either method
 * are accepted and dropped, since push has an empty body and sodium$push only forwards to it.
 */
package net.draverix.compat;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.draverix.physics.settings.mobs.BoundingBoxGetter;

import org.lwjgl.system.MemoryStack;

public class BoundingBoxGetterSodium extends BoundingBoxGetter implements VertexBufferWriter {

	@Override
	public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
	}

	public void sodium$push(MemoryStack stack, long ptr, int count, VertexFormat format) {
		push(stack, ptr, count, format);
	}

}
