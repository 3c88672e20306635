package net.draverix.render.gl;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;

public final class CommandEncoder {
    public GpuFence createFence() { return new GpuFence(); }
    public void submit() { GL11C.glFlush(); }

    public void writeToBuffer(GpuBufferSlice dest, ByteBuffer source) {
        if (source.remaining() > dest.length()) throw new IllegalArgumentException("Buffer upload exceeds slice");

        int previous = GL11C.glGetInteger(0x8F37);

        try {
            GL15C.glBindBuffer(0x8F37, dest.buffer().handle());
            GL15C.glBufferSubData(0x8F37, dest.offset(), source.duplicate());
        } finally {
            GL15C.glBindBuffer(0x8F37, previous);
        }
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) { return new RenderPass(descriptor); }

    public RenderPass createRenderPass(Supplier<String> name, GpuTextureView color, Optional<Vector4f> clear) {
        return new RenderPass(RenderPassDescriptor.create(name).withColorAttachment(color, clear));
    }

    public RenderPass createRenderPass(Supplier<String> name, GpuTextureView color,
                                        Optional<Vector4f> clear, GpuTextureView depth, OptionalDouble depthClear) {
        return new RenderPass(RenderPassDescriptor.create(name).withColorAttachment(color, clear)
                .withDepthAttachment(depth, depthClear));
    }
}
