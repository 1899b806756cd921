package app.monitor;

import android.app.Activity;

/**
 * Told when an activity goes down. The names follow the dispatcher: destroyed gives
 * onActivityPaused, paused gives onActivitySaveState and stopped gives onActivityDestroyed.
 */
public interface ActivityStateListener {

    void onActivityPaused(Object caller, Activity activity, String screenName);

    void onActivitySaveState(Object caller, Activity activity, String screenName);

    void onActivityDestroyed(Object caller, Activity activity, String screenName);
}
