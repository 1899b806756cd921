package app.monitor;

/**
 * Told when the app goes to the background (attached) and comes back to the foreground
 * (dismissed).
 */
public interface SenderListener {

    void onAttached(Object caller);

    void onDismissed(Object caller);
}
