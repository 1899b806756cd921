/*
 * Maps a capacity, an overflow policy and an undelivered-element callback to a concrete channel.
 * createChannelWithDefaults lets a caller mark arguments as defaulted with a bit mask and then
 * delegates to createChannel. createChannel chooses between RendezvousChannel and BufferedChannel
 * using the special capacities -2, -1, 0 and Integer.MAX_VALUE.
 */
package channels;

import functions.UnaryFunction;

public abstract class ChannelFactory {

    /**
     * Bits 1, 2 and 4 of defaults pick the default capacity (0), overflow policy (SUSPEND) and
     * onUndelivered (null); unused is ignored.
     */
    public static Channel createChannelWithDefaults(int capacity, OverflowPolicy overflowPolicy, UnaryFunction onUndelivered, int defaults, Object unused) {
        // Example: defaults = 5 (bits 1 and 4) resets capacity to 0 and onUndelivered to null but
        // keeps the given overflowPolicy.
        if ((defaults & 1) != 0) {
            capacity = 0;
        }
        if ((defaults & 2) != 0) {
            overflowPolicy = OverflowPolicy.SUSPEND;
        }
        if ((defaults & 4) != 0) {
            onUndelivered = null;
        }
        return createChannel(capacity, overflowPolicy, onUndelivered);
    }

    public static Channel createChannel(int capacity, OverflowPolicy overflowPolicy, UnaryFunction onUndelivered) {
        if (capacity != -2) {
            if (capacity == -1) {
                // Capacity -1 accepts only SUSPEND, which becomes a one-slot BufferedChannel with
                // DROP_OLDEST; any other policy throws.
                if (overflowPolicy == OverflowPolicy.SUSPEND) {
                    return new BufferedChannel(1, OverflowPolicy.DROP_OLDEST, onUndelivered);
                }
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            } else if (capacity == 0) {
                // With capacity 0, a dropping policy becomes a one-slot BufferedChannel with that
                // policy.
                return overflowPolicy == OverflowPolicy.SUSPEND ? new RendezvousChannel(0, onUndelivered) : new BufferedChannel(1, overflowPolicy, onUndelivered);
            } else {
                // At Integer.MAX_VALUE the overflowPolicy argument is ignored.
                if (capacity == Integer.MAX_VALUE) {
                    return new RendezvousChannel(Integer.MAX_VALUE, onUndelivered);
                }
                return overflowPolicy == OverflowPolicy.SUSPEND ? new RendezvousChannel(capacity, onUndelivered) : new BufferedChannel(capacity, overflowPolicy, onUndelivered);
            }
        }
        // Reached only for -2: SUSPEND takes its capacity from
        // Channel.FACTORY.getDefaultCapacity(), and a dropping policy gets one slot.
        return overflowPolicy == OverflowPolicy.SUSPEND ? new RendezvousChannel(Channel.FACTORY.getDefaultCapacity(), onUndelivered) : new BufferedChannel(1, overflowPolicy, onUndelivered);
    }
}
