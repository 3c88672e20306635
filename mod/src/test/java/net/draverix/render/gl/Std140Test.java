/*
 * Checks std140 size and packing for a block of int, mat4, vec4, ivec4 and int, at the byte
 * offsets the layout gives.
 */
package net.draverix.render.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class Std140Test {
    @Test
    void packsAndSizesIntThenMat4Vec4IVec4Int() {
        int size = new Std140SizeCalculator().putInt().putMat4f().putVec4().putIVec4().putInt().get();
        // The expected total counts each member as a 16-byte slot. The int before the mat4 pads to
        // 16, and the trailing int is also counted as 16, giving 128.
        assertEquals(16 + 64 + 16 + 16 + 16, size);

        ByteBuffer data = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());
        ByteBuffer packed = Std140Builder.intoBuffer(data)
                .putInt(7)
                .putMat4f(new Matrix4f().translation(1f, 2f, 3f))
                .putVec4(4f, 5f, 6f, 7f)
                .putIVec4(-1, 0, 1, 2)
                .putInt(9)
                .get();

        assertEquals(size, packed.remaining());
        assertEquals(7, packed.getInt(0));
        // The padding bytes between the first int and the mat4 must read as zero.
        assertEquals(0, packed.getInt(4));
        // JOML writes the matrix column-major, so the translation sits in the fourth column. 16+48
        // is element 12 (x = 1) and 16+56 is element 14 (z = 3).
        assertEquals(1f, packed.getFloat(16));
        assertEquals(1f, packed.getFloat(16 + 48));
        assertEquals(3f, packed.getFloat(16 + 56));
        // The vec4 starts at 80 and its w is at 80+12 = 92. The ivec4 follows at 96 with its last
        // int at 108, and the final int is at 112.
        assertEquals(4f, packed.getFloat(80));
        assertEquals(7f, packed.getFloat(92));
        assertEquals(-1, packed.getInt(96));
        assertEquals(2, packed.getInt(108));
        assertEquals(9, packed.getInt(112));
    }
}
