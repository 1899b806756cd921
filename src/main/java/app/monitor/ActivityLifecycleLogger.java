/*
 * Logs every activity lifecycle callback at debug level with the activity's local class name.
 * Subclasses decide where the output goes by supplying getLogger, which each callback calls afresh
 * rather than caching the result.
 */
package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import logging.Logger;

public abstract class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger logger = getLogger();
        logger.log('d', "Activity %s created", activity.getLocalClassName());
    }

    /**
     * Called once per callback and dereferenced immediately, so implementations must return a
     * usable logger and should keep the call cheap.
     */
    public abstract Logger getLogger();

    @Override
    public void onActivityDestroyed(Activity activity) {
        getLogger().log('d', "Activity %s destroyed", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        getLogger().log('d', "Activity %s paused", activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        getLogger().log('d', "Activity %s resumed", activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Unlike the other callbacks, this message names the callback itself rather than a
        // transition, and the outState bundle is never inspected.
        getLogger().log('d', "onActivitySaveInstanceState %s", activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        getLogger().log('d', "Activity %s started", activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        getLogger().log('d', "Activity %s stopped", activity.getLocalClassName());
    }

}
