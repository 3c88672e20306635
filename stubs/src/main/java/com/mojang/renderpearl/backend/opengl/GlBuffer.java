// Stand-in for the game's OpenGL backend: a buffer that is an OpenGL buffer object.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;

public class GlBuffer extends GpuBuffer {
    protected final int handle;

    public GlBuffer(String label, int usage, int size) {
        super(label, usage, size);
        handle = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, handle);
        GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, size, GL15C.GL_DYNAMIC_READ);
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
    }

    /**
     * Maps a slice: its bytes are read from the buffer object, and the whole slice is written back on close when
     * writing, wherever the view's position was left.
     */
    @Override
    public GpuBufferSlice.MappedView map(GpuBufferSlice slice, boolean read, boolean write) {
        ByteBuffer data = MemoryUtil.memAlloc((int) slice.length());
        GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, handle);
        GL15C.glGetBufferSubData(GL31C.GL_COPY_READ_BUFFER, slice.offset(), data);
        GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, 0);
        return new GpuBufferSlice.MappedView(data, () -> {
            if (write) {
                GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, handle);
                GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, slice.offset(), data.clear());
                GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, 0);
            }
            MemoryUtil.memFree(data);
        });
    }

    @Override
    public void close() {
        if (!isClosed()) GL15C.glDeleteBuffers(handle);
        super.close();
    }
}
