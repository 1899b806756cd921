package platform;

import random.RandomEngine;

/**
 * Implementations for any platform; a subclass replaces what a newer platform does better.
 */
public class PlatformProvider {
    /**
     * One java.util.Random per thread, for platforms without ThreadLocalRandom.
     */
    public RandomEngine createEngine() {
        return new RandomEngine() {
            // Each thread creates its own Random on first use, so threads never share one
            // instance.
            private final ThreadLocal<java.util.Random> random = ThreadLocal.withInitial(java.util.Random::new);

            @Override
            protected java.util.Random getImpl() {
                return random.get();
            }
        };
    }
}
