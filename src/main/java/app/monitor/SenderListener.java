package app.monitor;

/**
 * Told when the app goes to the background and comes back to the foreground.
 */
public interface SenderListener {

    /**
     * From ViewStackManager the caller is that manager, and onEnterForeground follows only an
     * onEnterBackground.
     */
    void onEnterBackground(Object caller);

    void onEnterForeground(Object caller);
}
