// Stand-in for Minecraft: GPU data records written one after another into a buffer of the device, from the
// start again after each frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements AutoCloseable {
    private final int recordSize;
    private final int stride;
    private final int capacity;
    private final GpuBuffer buffer;
    private int next;

    public DynamicGpuDataStorageMapped(String label, int bytesPerRecord, int recordsPerBuffer, int framesInFlight) {
        this.recordSize = bytesPerRecord;
        this.stride = (bytesPerRecord + 255) & ~255;
        this.capacity = recordsPerBuffer;
        this.buffer = RenderSystem.getDevice().createBuffer(() -> label, 136, stride * recordsPerBuffer);
    }

    public GpuBufferSlice writeData(T data) {
        if (next == capacity) throw new IllegalStateException("More records than the buffer holds in one frame");
        GpuBufferSlice slice = buffer.slice((long) next++ * stride, recordSize);
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            data.write(view.data());
        }
        return slice;
    }

    public void endFrame() {
        next = 0;
    }

    @Override
    public void close() {
        buffer.close();
    }
}
