/*
 * Uploads buffer data and builds render passes on the current OpenGL context, and supplies fences
 * and a flush for submission.
 */
package net.draverix.render.gl;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL42C;

public final class CommandEncoder {
    public GpuFence createFence() { return new GpuFence(); }
    public void submit() { GL11C.glFlush(); }

    public void writeToBuffer(GpuBufferSlice dest, ByteBuffer source) {
        // An upload larger than the slice is refused before anything is bound; for example, 96
        // remaining bytes sent into a 64-byte slice throw here.
        if (source.remaining() > dest.length()) throw new IllegalArgumentException("Buffer upload exceeds slice");

        // The copy-write binding is saved and restored in finally, so other GL code finds it
        // unchanged even if glBufferSubData fails.
        int previous = GL11C.glGetInteger(GL42C.GL_COPY_WRITE_BUFFER_BINDING);

        try {
            GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, dest.buffer().handle());
            // The duplicate sends the source's remaining bytes and leaves the caller's buffer
            // position where it was.
            GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, dest.offset(), source.duplicate());
        } finally {
            GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, previous);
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
