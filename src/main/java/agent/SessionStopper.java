package agent;

/**
 * Static shortcut to FlushHandler.stop(), so any failure is logged and not thrown.
 */
public abstract class SessionStopper {

    /**
     * Stops the current session.
     */
    public static void stop() {
        FlushHandler.stop();
    }
}
