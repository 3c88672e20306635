// Stand-in for Minecraft: per-frame GPU data written as records into shared buffers.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public class DynamicGpuDataStorage {
    /** One record of data; it writes its bytes at the start of the target. */
    public interface DynamicGpuData {
        void write(ByteBuffer target);
    }
}
