// Stand-in for Minecraft: the math helpers the project calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** The base-2 logarithm of the value, rounded down (0 for 1). */
    public static int log2(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }
}
