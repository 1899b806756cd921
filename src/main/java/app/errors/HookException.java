package app.errors;

/** An SDK-internal failure, rethrown unchecked. */
public class HookException extends RuntimeException {

    public HookException(String message) {
        super(message);
    }

    public HookException(Throwable cause) {
        // The cause stays reachable through getCause(), with its own stack trace.
        super(cause);
    }
}
