package net.draverix.render;

import java.nio.ByteBuffer;

/**
 * Writes vertices or instances into a buffer and tells how many it wrote.
 */
public interface VertexWriter {
    void write(ByteBuffer buffer);

    int count();
}
