package random;

import kotlin.random.Random;

/**
 * A Kotlin Random whose bits come from a java.util.Random.
 */
public abstract class RandomEngine extends Random {
    protected abstract java.util.Random getImpl();

    /**
     * Example: bitCount 8 shifts right by 24, leaving a value from 0 to 255.
     */
    @Override
    public int nextBits(int bitCount) {
        // The upper bitCount bits of one int; none for 0.
        return bitCount == 0 ? 0 : getImpl().nextInt() >>> (32 - bitCount);
    }
}
