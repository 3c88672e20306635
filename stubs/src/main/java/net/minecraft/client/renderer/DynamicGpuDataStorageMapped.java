// Stand-in for the game's renderer: records written into a mapped buffer, each at an aligned offset, until the frame ends.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> {
    private final String label;
    private final int itemSize;
    private final int alignment;
    private GpuBuffer buffer;
    private int offset;

    public DynamicGpuDataStorageMapped(String label, int itemSize, int initialItems, int alignment) {
        this.label = label;
        this.itemSize = itemSize;
        this.alignment = Math.max(1, alignment);
        this.buffer = new GpuBuffer(label, 0, stride() * Math.max(1, initialItems));
    }

    private int stride() {
        return (itemSize + alignment - 1) / alignment * alignment;
    }

    public GpuBufferSlice writeData(T data) {
        if (offset + itemSize > buffer.size()) {
            // A full buffer is replaced by one twice as large; slices handed out keep the old one.
            buffer = new GpuBuffer(label, 0, (int) buffer.size() * 2);
            offset = 0;
        }
        ByteBuffer target = ByteBuffer.wrap(buffer.bytes(), offset, itemSize).slice().order(ByteOrder.nativeOrder());
        data.write(target);
        GpuBufferSlice slice = buffer.slice(offset, itemSize);
        offset += stride();
        return slice;
    }

    public void endFrame() {
        offset = 0;
    }

    public void close() {
        buffer.close();
    }
}
