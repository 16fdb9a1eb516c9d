package br.com.cyrorel.lib.util;

/**
 * Gera uma sequência determinística a partir de uma semente, por multiplicações sucessivas.
 */
public class ISulRandom {
    private static final long preseed = 150140365;
    private final long seed;
    private long next = 0;

    public ISulRandom(long seed) {
        this.seed = seed;
    }

    private long next() {
        next *= preseed;
        return next;
    }

    /**
     * Restarts from the seed on every call, so the same seed and count always give the same value.
     * Example: seed 2 and count 0 give 2 * 150140365 = 300280730. A seed of 0 always gives 0.
     */
    public long get(int interactions) {
        next = seed;
        for (int i = 0; i < interactions; i++) {
            next();
        }
        // Products wrap around on long overflow; abs keeps the usual result non-negative.
        return Math.abs(next());
    }
}
