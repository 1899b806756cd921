package app.monitor;

import android.app.Activity;

/**
 * Told when an activity goes down.
 */
public interface ActivityStateListener {

    /**
     * WindowMonitor leaves all three empty; its hooks come off only when the agent stops.
     */
    void onActivityDestroyed(Object caller, Activity activity, String screenName);

    void onActivityPaused(Object caller, Activity activity, String screenName);

    void onActivityStopped(Object caller, Activity activity, String screenName);
}
