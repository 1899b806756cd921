package app.monitor;

/**
 * Told when a screen starts loading (left), has loaded (entered) and is unloaded (changed).
 */
public interface ScreenEventListener {

    void onScreenLeft(String screenName);

    void onScreenEntered(String screenName);

    void onScreenChanged(String screenName);
}
