package app.exception;

/** A dialog or gesture event has no view that can be used. */
public class InvalidDialogException extends Exception {

    /**
     * Checked, so callers must handle an unusable view explicitly.
     */
    public InvalidDialogException(String message) {
        super(message);
    }
}
