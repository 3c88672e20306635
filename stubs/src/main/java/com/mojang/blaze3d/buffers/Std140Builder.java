// Stand-in for the game's renderer: packs values into a buffer in std140 layout.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int alignment) {
        int offset = buffer.position() - start;
        buffer.position(start + (offset + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        for (float value : matrix.get(new float[16])) buffer.putFloat(value);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec3(Vector3fc vector) {
        align(16);
        buffer.putFloat(vector.x()).putFloat(vector.y()).putFloat(vector.z());
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4);
        buffer.putInt(value);
        return this;
    }

    /** The bytes written, from the start to the current position. */
    public ByteBuffer get() {
        return buffer.duplicate().order(buffer.order()).flip().position(start);
    }
}
