package app.errors;

/** A wait for work on the UI thread was aborted before the work finished. */
public class AbortException extends RuntimeException {

    public AbortException() {
        super("UI thread wait aborted");
    }
}
