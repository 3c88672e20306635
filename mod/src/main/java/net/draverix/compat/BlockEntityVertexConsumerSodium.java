/*
 * Gives BlockEntityVertexConsumer Sodium's VertexBufferWriter interface, so Sodium can hand it raw
 * vertex batches; push accepts them and writes nothing.
 */
package net.draverix.compat;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.draverix.physics.BlockEntityVertexConsumer;

import org.lwjgl.system.MemoryStack;

public class BlockEntityVertexConsumerSodium extends BlockEntityVertexConsumer implements VertexBufferWriter {

	/**
	 * Receives a batch of count vertices in the given format at ptr; the body is empty, so the
	 * batch leaves this consumer unchanged.
	 */
	@Override
	public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
	}

}
