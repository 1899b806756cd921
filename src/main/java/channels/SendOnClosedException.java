/*
 * IllegalStateException subtype that carries only a message, so handlers of the parent type also
 * catch it.
 */
package channels;

public final class SendOnClosedException extends IllegalStateException {
    public SendOnClosedException(String message) {
        super(message);
    }
}
