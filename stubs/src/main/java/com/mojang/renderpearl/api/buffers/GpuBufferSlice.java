// Stand-in for the game's render device API: a byte range of a buffer.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /** Maps the range for reading and/or writing; what is written reaches the buffer when the view is closed. */
    public MappedView map(boolean read, boolean write) {
        return buffer.map(this, read, write);
    }

    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;
        private final Runnable onClose;

        public MappedView(ByteBuffer data, Runnable onClose) {
            this.data = data;
            this.onClose = onClose;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
            onClose.run();
        }
    }
}
