// Stand-in for Minecraft: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    float nextFloat();

    int nextInt(int bound);

    double nextDouble();

    static RandomSource create() {
        // This is backed by java.util.Random, not the game's own legacy generator.
        Random random = new Random();
        return new RandomSource() {
            public float nextFloat() { return random.nextFloat(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public double nextDouble() { return random.nextDouble(); }
        };
    }
}
