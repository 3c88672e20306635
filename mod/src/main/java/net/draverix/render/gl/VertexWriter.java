/*
 * Callback that writes vertex bytes and reports a count.
 */
package net.draverix.render.gl;

import java.nio.ByteBuffer;

public interface VertexWriter {
    void write(ByteBuffer data);

    int count();
}
