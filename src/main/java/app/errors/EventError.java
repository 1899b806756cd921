package app.errors;

import java.util.Locale;

/** The SDK's public error: a call to its API could not be carried out. */
public class EventError extends Exception {

    public EventError(String message) {
        super(message);
    }

    public EventError(Throwable cause) {
        super(cause);
    }

    /** The message is a String.format pattern filled with the arguments. */
    public EventError(String format, Object... args) {
        // Locale.US keeps digits and separators the same whatever the device locale is.
        super(String.format(Locale.US, format, args));
    }
}
