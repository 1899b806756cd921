package channels;

import continuation.Resumable;
import functions.UnaryFunction;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ChannelIterator;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.channels.ClosedSendChannelException;

/**
 * A channel whose senders wait when its buffer (none at capacity 0) is full; kotlinx's channel does
 * the work.
 */
class RendezvousChannel implements Channel {
    private final kotlinx.coroutines.channels.Channel<Object> delegate;
    /** One iterator for the channel, so an element seen by hasNext stays for next. */
    private final ChannelIterator<Object> receiver;

    RendezvousChannel(int capacity, UnaryFunction onUndelivered) {
        this(capacity, OverflowPolicy.SUSPEND, onUndelivered);
    }

    RendezvousChannel(int capacity, OverflowPolicy overflowPolicy, UnaryFunction onUndelivered) {
        // The policy maps to BufferOverflow by name, so OverflowPolicy constants must match its
        // names exactly. A mismatch throws IllegalArgumentException here.
        delegate = ChannelKt.Channel(capacity, BufferOverflow.valueOf(overflowPolicy.name()), onUndelivered);
        receiver = delegate.iterator();
    }

    @Override
    public boolean close(Throwable t) {
        return delegate.close(t);
    }

    @Override
    public Object offer(Object obj) {
        try {
            return delegate.offer(obj);
        } catch (ClosedSendChannelException e) {
            // Turns kotlinx's closed-channel exception into this package's own, keeping only the
            // message.
            throw new SendOnClosedException(e.getMessage());
        }
    }

    @Override
    public Object send(Object obj, Resumable continuation) {
        // Returns the coroutine suspension marker when the sender must wait; the continuation is
        // resumed later.
        return delegate.send(obj, continuation);
    }

    @Override
    public Object iterator() {
        return receiver;
    }

    @Override
    public Object hasNext(Resumable continuation) {
        return receiver.hasNext(continuation);
    }
}
