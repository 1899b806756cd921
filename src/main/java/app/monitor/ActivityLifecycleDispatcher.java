/*
 * Receives Activity lifecycle callbacks, lets the ActivityLifecycleLogger base class handle each
 * one first, then fans the event out to two listener lists. Created, started and resumed events go
 * to startupListeners, and paused, stopped and destroyed events go to shutdownListeners. A resume
 * is forwarded only when the ViewStackManager's onActivityChanged accepts the activity. Each
 * listener call has its own try/catch, so a listener that throws is logged and the remaining
 * listeners still run.
 */
package app.monitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.locale.ClassNameUtils;
import app.navigation.ViewStackManager;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Forwards {@link Activity Activity} lifecycle events to the registered listeners.
 */
public class ActivityLifecycleDispatcher extends ActivityLifecycleLogger {
    /**
     * Static logger shared by all instances; it is also handed to the base class through the
     * getLogger override.
     */
    public static final Logger log = LoggerFactory.getLogger(ActivityLifecycleDispatcher.class);

    /**
     * Consulted on every resume; its boolean result decides whether startup listeners hear about
     * that resume.
     */
    public final ViewStackManager windowCallbackHelper;

    /**
     * Copy-on-write lists let listeners be added or removed from another thread or from inside a
     * callback: each notify loop iterates a snapshot, so a change made mid-loop takes effect from
     * the next event.
     */
    public final List<ActivityLifecycleListener> startupListeners = new CopyOnWriteArrayList<>();
    public final List<ActivityStateListener> shutdownListeners = new CopyOnWriteArrayList<>();

    public ActivityLifecycleDispatcher(ViewStackManager windowCallbackHelper) {
        this.windowCallbackHelper = windowCallbackHelper;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Each listener gets the dispatcher itself as first argument and the activity's simple class
     * name alongside the activity.
     */
    public final void notifyCreated(Activity activity) {
        for (ActivityLifecycleListener monitoredActivityStateListener : startupListeners) {
            try {
                monitoredActivityStateListener.onActivityCreated(this, activity, ClassNameUtils.getSimpleClassName(activity));
            } catch (Exception e) {
                log.logException('e', "Exception when notifying listener %s on activity created event", e, monitoredActivityStateListener);
            }
        }
    }

    /**
     * Null is ignored silently; duplicates are not checked, so adding the same listener twice
     * makes it receive each event twice.
     */
    public void addStartupListener(ActivityLifecycleListener listener) {
        if (listener != null) {
            log.log('i', "New Activity loaded listener %s added", listener);
            startupListeners.add(listener);
        }
    }

    public void addShutdownListener(ActivityStateListener listener) {
        if (listener != null) {
            log.log('i', "New Activity removed listener %s added", listener);
            shutdownListeners.add(listener);
        }
    }

    /** Adds the listener to the startup list, the shutdown list or both, as its kinds are. */
    public void register(Object listener) {
        // Both checks run independently: an object implementing both interfaces goes on both
        // lists, and one implementing neither is ignored.
        if (listener instanceof ActivityLifecycleListener) {
            addStartupListener((ActivityLifecycleListener) listener);
        }
        if (listener instanceof ActivityStateListener) {
            addShutdownListener((ActivityStateListener) listener);
        }
    }

    /** Takes the listener off both lists. */
    public void unregister(Object listener) {
        // List.remove drops only the first matching entry, so a listener added twice stays
        // registered once after one call; removing an absent listener does nothing.
        startupListeners.remove(listener);
        shutdownListeners.remove(listener);
    }

    public final void notifyDestroyed(Activity activity) {
        for (ActivityStateListener monitoredActivityStateListener : shutdownListeners) {
            try {
                monitoredActivityStateListener.onActivityDestroyed(this, activity, ClassNameUtils.getSimpleClassName(activity));
            } catch (Exception e) {
                log.logException('e', "Exception when notifying listener %s on activity destroyed event", e, monitoredActivityStateListener);
            }
        }
    }

    public final void notifyPaused(Activity activity) {
        for (ActivityStateListener monitoredActivityStateListener : shutdownListeners) {
            try {
                monitoredActivityStateListener.onActivityPaused(this, activity, ClassNameUtils.getSimpleClassName(activity));
            } catch (Exception e) {
                log.logException('e', "Exception when notifying listener %s on activity paused event", e, monitoredActivityStateListener);
            }
        }
    }

    public final void notifyResumed(Activity activity) {
        for (ActivityLifecycleListener monitoredActivityStateListener : startupListeners) {
            try {
                monitoredActivityStateListener.onActivityResumed(this, activity, ClassNameUtils.getSimpleClassName(activity));
            } catch (Exception e) {
                log.logException('e', "Exception when notifying listener %s on activity resumed event", e, monitoredActivityStateListener);
            }
        }
    }

    public final void notifyStarted(Activity activity) {
        for (ActivityLifecycleListener monitoredActivityStateListener : startupListeners) {
            try {
                monitoredActivityStateListener.onActivityStarted(this, activity, ClassNameUtils.getSimpleClassName(activity));
            } catch (Exception e) {
                log.logException('e', "Exception when notifying listener %s on activity started event", e, monitoredActivityStateListener);
            }
        }
    }

    public final void notifyStopped(Activity activity) {
        for (ActivityStateListener monitoredActivityStateListener : shutdownListeners) {
            try {
                monitoredActivityStateListener.onActivityStopped(this, activity, ClassNameUtils.getSimpleClassName(activity));
            } catch (Exception e) {
                log.logException('e', "Exception when notifying listener %s on activity stopped event", e, monitoredActivityStateListener);
            }
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The base class runs before the listeners in every callback, so its handling always
        // precedes the fan-out.
        super.onActivityCreated(activity, savedInstanceState);
        notifyCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        notifyDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        notifyPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // When onActivityChanged returns false, the base class has still seen the resume but no
        // startup listener is told about it.
        if (windowCallbackHelper.onActivityChanged(activity)) {
            log.log('i', "setting window callback for activity %s", activity.getLocalClassName());
            notifyResumed(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        notifyStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        notifyStopped(activity);
    }
}
