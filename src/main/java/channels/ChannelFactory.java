package channels;

import functions.UnaryFunction;

public abstract class ChannelFactory {

    /**
     * Bits 1, 2 and 4 of i2 select defaults for capacity (0), overflow policy (SUSPEND) and
     * onUndelivered (null); obj is ignored.
     */
    public static Channel createChannel$default(int i, OverflowPolicy overflowPolicy, UnaryFunction onUndelivered, int i2, Object obj) {
        if ((i2 & 1) != 0) {
            i = 0;
        }
        if ((i2 & 2) != 0) {
            overflowPolicy = OverflowPolicy.SUSPEND;
        }
        if ((i2 & 4) != 0) {
            onUndelivered = null;
        }
        return createChannel(i, overflowPolicy, onUndelivered);
    }

    public static Channel createChannel(int i, OverflowPolicy overflowPolicy, UnaryFunction onUndelivered) {
        // -2 takes the default capacity; -1 is conflated; 0 is rendezvous; MAX_VALUE is unlimited.
        if (i != -2) {
            if (i == -1) {
                // Conflated means a one-slot buffer that drops the oldest element, so only SUSPEND
                // is accepted here.
                boolean isDefault = overflowPolicy == OverflowPolicy.SUSPEND;
                if (isDefault) {
                    return new BufferedChannel(1, OverflowPolicy.DROP_OLDEST, onUndelivered);
                }
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow".toString());
            } else if (i == 0) {
                // A zero buffer cannot drop, so a dropping policy gets a one-slot buffer.
                return overflowPolicy == OverflowPolicy.SUSPEND ? new RendezvousChannel(0, onUndelivered) : new BufferedChannel(1, overflowPolicy, onUndelivered);
            } else {
                if (i == Integer.MAX_VALUE) {
                    // Unlimited capacity never overflows, so the policy is ignored.
                    return new RendezvousChannel(Integer.MAX_VALUE, onUndelivered);
                }
                return overflowPolicy == OverflowPolicy.SUSPEND ? new RendezvousChannel(i, onUndelivered) : new BufferedChannel(i, overflowPolicy, onUndelivered);
            }
        }
        // With a dropping policy the default capacity gives way to a one-slot buffer.
        return overflowPolicy == OverflowPolicy.SUSPEND ? new RendezvousChannel(Channel.FACTORY.getDefaultCapacity(), onUndelivered) : new BufferedChannel(1, overflowPolicy, onUndelivered);
    }
}
