package localrandom;

import java.util.concurrent.ThreadLocalRandom;

import random.RandomEngine;

public final class ThreadLocalRandomEngine extends RandomEngine {
    @Override
    protected java.util.Random getImpl() {
        // Each thread gets its own generator, so threads share no lock.
        return ThreadLocalRandom.current();
    }
}
