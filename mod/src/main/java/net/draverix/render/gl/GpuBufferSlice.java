/*
 * Describes a byte range of a GpuBuffer and maps it into client memory. map binds the buffer to
 * the copy-read point only long enough to map the range, then restores the prior binding. The
 * returned MappedView holds the ByteBuffer until close(), which rebinds the same buffer, unmaps it
 * and restores the binding again.
 */
package net.draverix.render.gl;

import java.nio.ByteBuffer;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL31C.GL_COPY_READ_BUFFER;
import static org.lwjgl.opengl.GL42C.GL_COPY_READ_BUFFER_BINDING;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(final boolean read, final boolean write) {
        if (!read && !write) {
            throw new IllegalArgumentException("Mapping needs read or write access");
        }

        final int previous = glGetInteger(GL_COPY_READ_BUFFER_BINDING);
        try {
            // handle() throws for a closed buffer, so mapping a slice of a closed buffer fails
            // before the binding changes.
            glBindBuffer(GL_COPY_READ_BUFFER, this.buffer.handle());
            final int flags = (read ? GL_MAP_READ_BIT : 0) | (write ? GL_MAP_WRITE_BIT : 0);
            // The mapping belongs to the buffer object, not to the binding point, so it stays
            // valid after the finally block rebinds the previous buffer.
            final ByteBuffer data = glMapBufferRange(GL_COPY_READ_BUFFER, this.offset, this.length, flags);
            if (data == null) {
                throw new IllegalStateException("OpenGL buffer mapping failed");
            }

            return new MappedView(this.buffer, data);
        } finally {
            glBindBuffer(GL_COPY_READ_BUFFER, previous);
        }
    }

    public static final class MappedView implements AutoCloseable {
        private final GpuBuffer buffer;
        private ByteBuffer data;

        private MappedView(final GpuBuffer buffer, final ByteBuffer data) {
            this.buffer = buffer;
            this.data = data;
        }

        public ByteBuffer data() {
            if (this.data == null) {
                throw new IllegalStateException("Mapping is closed");
            }

            return this.data;
        }

        @Override
        public void close() {
            if (this.data == null) {
                return;
            }

            final int previous = glGetInteger(GL_COPY_READ_BUFFER_BINDING);
            try {
                glBindBuffer(GL_COPY_READ_BUFFER, this.buffer.handle());
                // A false result means the store's contents became corrupt while mapped; the
                // finally block still clears data, so a second close() returns early.
                if (!glUnmapBuffer(GL_COPY_READ_BUFFER)) {
                    throw new IllegalStateException("OpenGL reported corrupt mapped data");
                }
            } finally {
                this.data = null;
                glBindBuffer(GL_COPY_READ_BUFFER, previous);
            }
        }
    }
}
