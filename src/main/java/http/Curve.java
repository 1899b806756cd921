package http;

/**
 * This is interface for retry curve class
 */
public interface Curve {

    /**
     * Compares two retry counts.
     *
     * @param countA    Retry count A.
     * @param countB    Retry count B.
     *
     * @return {@code true} if A is less than B, {@code false} otherwise.
     */
    boolean isLess(int countA, int countB);

    /**
     * Gets the retry curve value for the given input.
     *
     * @param millis        Milliseconds to compute the value for.
     * @return              Retry value.
     */
    double scale(int millis);

}
