/*
 * NoSuchElementException subtype that carries only a message, so existing handlers of the parent
 * type also catch it.
 */
package channels;

import java.util.NoSuchElementException;

public final class ReceiveOnClosedException extends NoSuchElementException {
    public ReceiveOnClosedException(String message) {
        super(message);
    }
}
