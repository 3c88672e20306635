/*
 * Rounding and random helpers.
 */
package net.draverix.math;

import java.util.concurrent.ThreadLocalRandom;

public final class Math {
    private Math() {
    }

    /**
     * Rounds halves towards positive infinity: 2.5 gives 3, -2.5 gives -2.
     */
    public static int fastRound(double value) {
        return (int) java.lang.Math.floor(value + 0.5);
    }

    /** A random float in [0, 1). */
    public static float random() {
        return ThreadLocalRandom.current().nextFloat();
    }

    /**
     * bound must be positive; the result lies in [0, bound).
     */
    public static int randomInt(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
