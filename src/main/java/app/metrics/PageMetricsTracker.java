package app.metrics;

import android.app.Activity;

import app.events.AppContext;
import app.events.ViewEventInfo;
import app.locale.ClassNameUtils;
import app.locale.CollectionUtils;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityLifecycleListener;
import app.monitor.ActivityStateListener;
import app.monitor.ActivityStopListener;
import app.monitor.MonitorLifecycle;
import app.monitor.ScreenEventListener;
import app.navigation.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Times activities by their hashCode and named screens by name, and sends a PageUnload event with
 * the timers when a page goes away. Once onAgentStopped clears enabled, every callback except
 * onActivityAppeared does nothing.
 */
public class PageMetricsTracker implements ActivityLifecycleListener, ActivityStateListener, MonitorLifecycle, ActivityStopListener, ScreenEventListener {

    public static final Logger logger = LoggerFactory.getLogger(PageMetricsTracker.class);
    public final Map<Integer, ScreenTimerPair> activityTimers = new HashMap<>();
    public Map<String, ScreenTimerPair> fragmentTimers = new HashMap<>();
    public final Map<String, ScreenTimerPair> screenTimers = new HashMap<>();
    public volatile boolean enabled = true;
    public final AppContext eventBus;

    public PageMetricsTracker(AppContext eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * A new pair replaces any existing entry for the same hashCode, so starting an activity again
     * restarts its load timer from zero.
     */
    public final void trackActivity(Activity activity) {
        ScreenTimerPair pair = new ScreenTimerPair();
        pair.getActivityTimer().start();
        activityTimers.put(activity.hashCode(), pair);
    }

    @Override
    public void onQueueDispatched() {

    }

    @Override
    public void onAgentStopped() {
        enabled = false;
    }

    @Override
    public void onActivityStarted(Object caller, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }

        // Only creates a pair when none exists, so an activity that is started after being created
        // keeps its running timers.
        if (activityTimers.get(activity.hashCode()) == null) {
                // start tracking an activity that has not been seen yet
                trackActivity(activity);
        }
    }

    @Override
    public void onActivityStopped(Object caller, Activity activity, String screenName) {
        if(!enabled) {
            return;
        }
        ScreenTimerPair activityPair = activityTimers.remove(activity.hashCode());
        // The fragment map is swapped for a new one before it is sent, so the event holds the old
        // map and later fragment timings do not go into it.
        Map<String, ScreenTimerPair> fragmentsMap = fragmentTimers;
        fragmentTimers = new HashMap<>();
        if (activityPair == null
                && CollectionUtils.isMapNullOrEmpty(fragmentsMap)) {
            // Logs a warning only when there is neither an activity pair nor any fragment timings;
            // either one alone is enough to send the event.
            logger.log('w', "onActivityStopped: Activity '%s' not found", activity.getClass().getSimpleName());
    } else {
            ViewEventInfo e = new ViewEventInfo(activity.getClass(), ClassNameUtils.getSimpleClassName(activity));
            if (activityPair != null) {
                // Stopping the fragment timer here fixes the visible time; stop is a no-op if it
                // already stopped on pause.
                activityPair.getFragmentTimer().stop();
                e.putProperty("PageUnloadMetrics", activityPair);
    }
            if (!CollectionUtils.isMapNullOrEmpty(fragmentsMap)) {
                e.putProperty("PageUnloadFragmentsMetrics", fragmentsMap);
            }
            eventBus.dispatchEvent(AppContext.EventType.PageUnload, e);
        }
    }

    @Override
    public void onActivityAppeared(Object caller, Activity activity, String screenName) {
        logger.log('d', "onActivityAppear:'%s'", screenName);
    }

    @Override
    public void onActivityResumed(Object caller, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        // Resuming ends the load phase and starts or continues the visible phase; Stopwatch.start
        // adds to the time already counted, so several resumes add up.
        ScreenTimerPair pair = activityTimers.get(activity.hashCode());
        if (pair != null) {
            pair.getActivityTimer().stop();
            pair.getFragmentTimer().start();
    } else {
            logger.log('w', "onActivityResumed: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityDestroyed(Object caller, Activity activity, String screenName) {

    }

    @Override
    public void onActivityPaused(Object caller, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        // Pausing stops the visible timer; a later resume continues it.
        ScreenTimerPair pair = activityTimers.get(activity.hashCode());
        if (pair != null) {
            pair.getFragmentTimer().stop();
    } else {
            logger.log('w', "onActivityPaused: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {

    }

    @Override
    public void onActivityCreated(Object caller, Activity activity, String screenName) {
        if (!enabled) {
            return;
        }
        // we track ALL activities
        trackActivity(activity);
    }

    @Override
    public void onScreenLoadBegin(String screenName) {
        if (!enabled) {
            return;
        }
        // A screen starting to load opens a new timing entry under that name and starts its load timer,
        // replacing any entry with the same name.
        ScreenTimerPair pair = new ScreenTimerPair();
        pair.getActivityTimer().start();
        screenTimers.put(screenName, pair);
        logger.log('i', "onScreenLoadBegin: Screen '%s'", screenName);
    }

    @Override
    public void onScreenLoaded(String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimerPair pair = screenTimers.get(screenName);
        if (pair != null) {
            pair.getActivityTimer().stop();
            pair.getFragmentTimer().start();
            logger.log('i', "onScreenLoaded: Screen '%s'", screenName);
    } else {
            // When a screen loads without a matching load begin, only the visible timer is
            // started; the load timer stays at zero.
            pair = new ScreenTimerPair();
            pair.getFragmentTimer().start();
            screenTimers.put(screenName, pair);
            logger.log('w', "onScreenLoaded: Screen '%s' not found", screenName);
        }
    }

    @Override
    public void onScreenUnload(String screenName) {
        if (!enabled) {
            return;
        }
        ScreenTimerPair pair = screenTimers.get(screenName);
        if (pair != null) {
            pair.getFragmentTimer().stop();
            // The entry is removed after dispatch, so a second unload for the same name only logs
            // "not found".
            eventBus.dispatchEvent(AppContext.EventType.PageUnload, ViewEventInfo.forPageUnload(screenName, pair));
            screenTimers.remove(screenName);
            logger.log('i', "onScreenUnload: Screen '%s'", screenName);
    } else {
            logger.log('w', "onScreenUnload: Screen '%s' not found", screenName);
        }
    }
}
