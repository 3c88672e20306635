// Stand-in for the game's render device API: a buffer whose contents are bytes in memory.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final byte[] bytes;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.bytes = new byte[size];
    }

    public long size() {
        return bytes.length;
    }

    /** Host side: the contents. */
    public byte[] bytes() {
        return bytes;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, bytes.length);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > bytes.length)
            throw new IllegalArgumentException("Slice out of the buffer");
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Maps a slice: here a view of the bytes in memory. */
    public GpuBufferSlice.MappedView map(GpuBufferSlice slice, boolean read, boolean write) {
        return new GpuBufferSlice.MappedView(java.nio.ByteBuffer.wrap(bytes, (int) slice.offset(), (int) slice.length()).slice().order(java.nio.ByteOrder.nativeOrder()),
            () -> {
            });
    }
}
