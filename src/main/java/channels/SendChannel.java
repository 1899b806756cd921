/*
 * Send side of a channel: close with a cause, offer without a continuation, and send with a
 * Resumable.
 */
package channels;

import continuation.Resumable;

public interface SendChannel {
    boolean close(Throwable t);

    Object offer(Object obj);

    Object send(Object obj, Resumable continuation);
}
