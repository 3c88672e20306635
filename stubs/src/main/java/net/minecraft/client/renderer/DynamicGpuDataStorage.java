// Stand-in for the game's renderer: per-frame GPU data written one record after another.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public class DynamicGpuDataStorage {
    /** One record: writes its bytes at the buffer's position. */
    public interface DynamicGpuData {
        void write(ByteBuffer target);
    }
}
