/*
 * Wraps one OpenGL buffer object of fixed byte size and hands out bounds-checked slices of it. The
 * constructor allocates storage through the copy-write binding point, checks the size the driver
 * reports, and restores whatever was bound there before. A handle of zero marks the buffer as
 * closed: handle() then throws, and close() does nothing.
 */
package net.draverix.render.gl;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL31C.GL_COPY_WRITE_BUFFER;
import static org.lwjgl.opengl.GL32C.*;
import static org.lwjgl.opengl.GL42C.GL_COPY_WRITE_BUFFER_BINDING;

public final class GpuBuffer implements AutoCloseable {
    /**
     * Bit flags for the usage argument; in this constructor only USAGE_MAP_READ changes the
     * allocation, picking a read-back hint, and every other combination gets a copy hint.
     */
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 1 << 1;
    public static final int USAGE_MAP_READ = 1 << 2;
    public static final int USAGE_MAP_WRITE = 1 << 3;
    public static final int USAGE_INDIRECT_PARAMETERS = 1 << 4;
    public static final int USAGE_UNIFORM_TEXEL_BUFFER = 1 << 5;
    public static final int USAGE_UNIFORM = 1 << 6;
    public static final int USAGE_VERTEX = 1 << 7;
    public static final int USAGE_INDEX = 1 << 8;

    private int handle;
    private final long size;

    GpuBuffer(final String name, final int usage, final long size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid buffer size: " + size);
        }

        this.size = size;
        this.handle = glGenBuffers();
        // Allocate through the copy-write target and restore whatever was bound there before.
        final int previous = glGetInteger(GL_COPY_WRITE_BUFFER_BINDING);
        try {
            glBindBuffer(GL_COPY_WRITE_BUFFER, this.handle);
            glBufferData(GL_COPY_WRITE_BUFFER, size, (usage & USAGE_MAP_READ) != 0 ? GL_STREAM_READ : GL_DYNAMIC_COPY);
            // Reading back GL_BUFFER_SIZE rejects storage that does not match the request; name is
            // used only in this message.
            if (glGetBufferParameteri64(GL_COPY_WRITE_BUFFER, GL_BUFFER_SIZE) != size) {
                throw new IllegalStateException("Unable to allocate " + name + " (" + size + " bytes)");
            }
        } catch (RuntimeException | Error throwable) {
            // Deletes the newly generated handle before rethrowing; the finally block still
            // restores the previous binding afterwards.
            close();
            throw throwable;
        } finally {
            glBindBuffer(GL_COPY_WRITE_BUFFER, previous);
        }
    }

    public int handle() {
        if (this.isClosed()) {
            throw new IllegalStateException("Buffer is closed");
        }

        return this.handle;
    }

    public long size() {
        return this.size;
    }

    public boolean isClosed() {
        return this.handle == 0;
    }

    public GpuBufferSlice slice() {
        return this.slice(0, this.size);
    }

    public GpuBufferSlice slice(final long offset, final long length) {
        // Compares against size - length instead of offset + length so large values cannot
        // overflow; with size 100, offset 60 and length 50, 60 > 50 throws.
        if ((offset < 0 || length < 0) || offset > this.size - length) {
            throw new IndexOutOfBoundsException("Buffer slice exceeds allocation");
        }

        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public void close() {
        if (this.handle != 0) {
            glDeleteBuffers(this.handle);
            this.handle = 0;
        }
    }
}
