/*
 * Receive side of a channel: an iterator, plus a hasNext that takes a Resumable.
 */
package channels;

import continuation.Resumable;

public interface ReceiveChannel {
    Object iterator();

    Object hasNext(Resumable continuation);
}
