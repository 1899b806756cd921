package app.monitor;

import android.app.Activity;

/**
 * Told when an activity comes up. The caller is the dispatcher; the screen name is the activity's
 * simple class name. The names follow the dispatcher: created gives onActivityStarted, started
 * gives onActivityStopped, a changed resume gives onActivityResumed, and a window hook gives
 * onActivityAppeared.
 */
public interface ActivityLifecycleListener {

    void onActivityAppeared(Object caller, Activity activity, String screenName);

    void onActivityStarted(Object caller, Activity activity, String screenName);

    void onActivityResumed(Object caller, Activity activity, String screenName);

    void onActivityStopped(Object caller, Activity activity, String screenName);
}
