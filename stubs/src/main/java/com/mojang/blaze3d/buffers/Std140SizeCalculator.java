// Stand-in for the game's renderer: the std140 size of a uniform block.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator add(int align, int bytes) {
        size = (size + align - 1) / align * align + bytes;
        return this;
    }

    public Std140SizeCalculator putMat4f() {
        return add(16, 64);
    }

    public Std140SizeCalculator putVec4() {
        return add(16, 16);
    }

    public Std140SizeCalculator putIVec4() {
        return add(16, 16);
    }

    public int get() {
        return size;
    }
}
