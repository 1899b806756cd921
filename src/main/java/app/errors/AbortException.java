package app.errors;

/**
 * A wait for work on the UI thread was aborted before the work finished. It is the interruption of
 * that wait, so the latch's await may throw it and callers catch it as an InterruptedException.
 */
public class AbortException extends InterruptedException {

    public AbortException() {
        // A fixed message, so every aborted wait reads the same in logs.
        super("UI thread wait aborted");
    }
}
