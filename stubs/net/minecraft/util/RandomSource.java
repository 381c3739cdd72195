// Stand-in for Minecraft's RandomSource: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }

    int nextInt(int bound);

    /** nextInt */
    default int m_188503_(int bound) {
        return nextInt(bound);
    }
}
