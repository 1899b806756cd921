package channels;

import functions.UnaryFunction;

/**
 * A channel with a buffer that drops the oldest or the latest element when full, by its policy.
 */
class BufferedChannel extends RendezvousChannel {
    /**
     * Uses the given overflow policy instead of the suspending one.
     */
    BufferedChannel(int capacity, OverflowPolicy overflowPolicy, UnaryFunction onUndelivered) {
        super(capacity, overflowPolicy, onUndelivered);
    }
}
