/*
 * Computes the byte size that a matching sequence of Std140Builder calls will write, using the
 * same alignments, so a buffer can be sized before filling.
 */
package net.draverix.render.gl;

public final class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator add(int align, int bytes) {
        // Rounds up to a power-of-two alignment, e.g. size 20 with align 16 becomes 32.
        size = (size + align - 1) & ~(align - 1);
        size += bytes;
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

    public Std140SizeCalculator putInt() {
        return add(4, 4);
    }

    public int get() {
        return (size + 15) & ~15;
    }
}
