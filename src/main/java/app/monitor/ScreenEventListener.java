package app.monitor;

/**
 * Told when a screen starts loading, has loaded and is unloaded.
 */
public interface ScreenEventListener {

    /**
     * ListenerRegistry tells it only if it is also an ActivityStopListener, the type its list
     * holds.
     */
    void onScreenLoadBegin(String screenName);

    void onScreenLoaded(String screenName);

    void onScreenUnload(String screenName);
}
