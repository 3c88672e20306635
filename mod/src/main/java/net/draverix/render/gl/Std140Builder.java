/*
 * Writes values into a caller-supplied ByteBuffer in std140 uniform-block layout. Before each
 * value it pads with zero bytes until the position is a multiple of that value's alignment. Calls
 * chain, and get() pads the end to 16 bytes and flips the buffer for reading.
 */
package net.draverix.render.gl;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;

public final class Std140Builder {
    public static Std140Builder intoBuffer(ByteBuffer data) {
        return new Std140Builder(data);
    }

    private final ByteBuffer data;

    private Std140Builder(ByteBuffer data) {
        this.data = data;
    }

    /**
     * The alignment must be a power of two for the mask test to work. For example, position 20
     * with alignment 16 writes 12 zero bytes and stops at 32.
     */
    private void align(int alignment) {
        while ((data.position() & (alignment - 1)) != 0) {
            data.put((byte) 0);
        }
    }

    public Std140Builder putMat4f(final Matrix4f m) {
        align(16);
        // The indexed JOML get writes at an absolute offset and leaves the position unchanged, so
        // the 64 bytes of 16 floats are skipped by hand next.
        m.get(data.position(), data);
        data.position(data.position() + 64);
        return this;
    }

    public Std140Builder putVec4(final float x, final float y, final float z, final float w) {
        align(16);
        data.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(final int x, final int y, final int z, final int w) {
        align(16);
        data.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    public Std140Builder putInt(final int value) {
        align(4);
        data.putInt(value);
        return this;
    }

    public ByteBuffer get() {
        align(16);
        return data.flip();
    }

}
