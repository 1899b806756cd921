package app.monitor;

import android.app.Activity;

/**
 * Told when an activity comes up. The caller is the dispatcher; the screen name is the activity's
 * simple class name. Resumed is told only for a changed resume, and a window hook gives
 * onActivityAppeared.
 */
public interface ActivityLifecycleListener {

    /**
     * WindowMonitor leaves this empty and does its hooking in onActivityResumed instead.
     */
    void onActivityAppeared(Object caller, Activity activity, String screenName);

    void onActivityCreated(Object caller, Activity activity, String screenName);

    void onActivityResumed(Object caller, Activity activity, String screenName);

    void onActivityStarted(Object caller, Activity activity, String screenName);
}
