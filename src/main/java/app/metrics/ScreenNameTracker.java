/*
 * Keeps the app-set current screen name, a timestamped history of the names it replaced, and the
 * set of excluded screen names. startScreen, usually run through scheduleStartScreen, moves the
 * old current name into the history, sets the new name and dispatches a StartScreenName event for
 * the top activity. getPreviousScreen reads the history back and trims it. The exclusion set
 * starts from startup metadata and is replaced by a non-empty config list. ScreenNamesState
 * captures the screen, fragment and activity names at one moment for exclusion checks and naming.
 */
package app.metrics;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.deviceinfo.ScreenItem;
import app.events.AppContext;
import app.events.TimedId;
import app.events.ViewEventInfo;
import app.locale.CollectionUtils;
import app.locale.ObjectUtils;
import app.locale.Transformer;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityLifecycleListener;
import app.navigation.ViewStackManager;
import app.scheduler.TaskScheduler;
import views.ViewUtils;

import agent.transport.MetadataStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ScreenNameTracker implements ActivityLifecycleListener, ConfigSubscriber {
    public static final Logger logger = LoggerFactory.getLogger(ScreenNameTracker.class);
    public final AppContext eventBus;
    public final ViewStackManager activityProvider;
    public final TaskScheduler taskScheduler;
    /**
     * Fixed at construction; when false, onActivityCreated may clear the current screen, and
     * scheduleStartScreen does not deduplicate.
     */
    public final boolean enabled;
    /**
     * Null until startScreen runs, and reset to null by endScreen or by onActivityCreated.
     */
    public String currentScreen;
    public long screenStartTime;
    /**
     * Entries are treated as rendered only once they are older than this; applyConfig sets it to
     * the configured delay plus 50.
     */
    public long screenRenderDelayMs = 750;
    /**
     * A synchronized list of TimedId, newest last. getPreviousScreen may replace it with a trimmed
     * list.
     */
    public List screenHistory;
    public Collection excludedScreens;
    public final boolean discardAllNativeScreens;

    public ScreenNameTracker(AppContext eventBus,
                             ViewStackManager activityProvider,
                             TaskScheduler taskScheduler,
                             boolean enabled,
                             MetadataStore metadataStore) {
        this.eventBus = eventBus;
        this.activityProvider = activityProvider;
        this.taskScheduler = taskScheduler;
        screenHistory = Collections.synchronizedList(new ArrayList());
        this.enabled = enabled;
        // A null metadata value falls back to an empty set, so excludedScreens is never null.
        Collection startupExcludedScreens = (Collection) metadataStore.getMetadataOrDefault("screensToExclude", Collections.emptyList());
        excludedScreens = new HashSet<>(startupExcludedScreens == null ? Collections.emptySet() : startupExcludedScreens);
        discardAllNativeScreens = (Boolean) metadataStore.getMetadataOrDefault("discardAllNativeScreens", Boolean.FALSE);
    }

    public final int getHistorySize() {
        return screenHistory.size();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final void reportStartScreen() {
        Activity topActivity = activityProvider.getTopActivity();
        View view = null;
        Class componentClass = null;
        if (topActivity != null) {
            // With no top activity, the event carries a null view and a null component class.
            view = ViewUtils.getRootView(topActivity.getWindow());
            componentClass = topActivity.getClass();
        }
        ViewEventInfo eventInfo = new ViewEventInfo(view);
        eventInfo.setComponentClass(componentClass);
        eventBus.dispatchEvent(AppContext.EventType.StartScreenName, eventInfo);
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void onActivityAppeared(Object caller, Activity activity, String screenName) {

    }

    @Override
    public void onActivityCreated(Object caller, Activity activity, String screenName) {
        // The current screen is cleared only when the tracker is disabled and the app is not in
        // the foreground, and only for a screen that is not excluded.
        boolean enabledOrForeground = isEnabled() || activityProvider.isForeground();
        boolean screenExcluded = isDiscarded(screenName);
        if (!enabledOrForeground) {
            if (!screenExcluded) {
                clearCurrentScreen();
            } else if (currentScreen != null) {
                logger.log('d', "Received activity load event for screen %s, avoid resetting user configured screen %s as activity discarded by exclusion configuration", screenName, currentScreen);
            }
        }
    }

    @Override
    public void onActivityResumed(Object caller, Activity activity, String screenName) {

    }

    @Override
    public void onActivityStarted(Object caller, Activity activity, String screenName) {

    }

    public final void clearCurrentScreen() {
        currentScreen = null;
    }

    /**
     * Null or empty names are skipped. A name equal to the newest entry refreshes that entry's
     * timestamp instead of adding a duplicate, so A, A, B stores two entries.
     */
    public void recordScreen(String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            if (screenName.equals(getLastFragmentName())) {
                TimedId timedId = (TimedId) screenHistory.get(getHistorySize() - 1);
                timedId.setTimestamp(System.currentTimeMillis());
            } else {
                TimedId timedId = new TimedId(screenName, System.currentTimeMillis());
                screenHistory.add(timedId);
            }
        }
    }

    public final boolean isRenderDelayElapsed(long currentTime, long screenTimestamp) {
        // The comparison is strict: with a 750 ms delay, exactly 750 ms has not elapsed, but 751
        // ms has.
        return currentTime - screenTimestamp > screenRenderDelayMs;
    }

    public boolean isExcludedScreen(ScreenNamesState screenNames) {
        // discardAllNativeScreens excludes every screen, whatever the names are.
        return discardAllNativeScreens || screenNames.isExcluded(excludedScreens);
    }

    @Override
    public void applyConfig(Config appConfig) {
        // The configured delay gets 50 ms added, so the default 700 gives 750, which matches the
        // field's initial value.
        screenRenderDelayMs = appConfig.getOrDefault("screenRenderTimeDelayMs", 700l) + 50l;
        HashSet configExcludedScreens = new HashSet<String>(appConfig.getOrDefault("screensToExclude", Collections.emptySet()));
        // An empty or missing config list keeps the startup exclusions; a non-empty one replaces
        // them rather than merging with them.
        if (!configExcludedScreens.isEmpty()) {
            if (!excludedScreens.isEmpty()) {
                logger.log('w', "Excluded screens %s from configuration are overriding excluded screens from startup settings %s", configExcludedScreens, excludedScreens);
            }
            excludedScreens = configExcludedScreens;
        }
    }

    public final void startScreen(String screen) {
        if (TextUtils.isEmpty(screen)) {
            logger.log('s', "Empty screen name is not permitted");
            return;
        }
        // Names longer than 250 characters are truncated to their first 250.
        if (screen.length() > 250) {
            screen = screen.substring(0, 250);
        }
        // The outgoing name is pushed into the history before being overwritten; on the first call
        // it is null, so nothing is recorded.
        recordScreen(currentScreen);
        currentScreen = screen;
        screenStartTime = System.currentTimeMillis();
        reportStartScreen();
    }

    public void endScreen() {
        logger.log('d', "Setting user configured screen %s to null as user called endScreen api explicitly", currentScreen);
        clearCurrentScreen();
    }

    public final boolean isDiscarded(String screenName) {
        return discardAllNativeScreens || excludedScreens.contains(screenName);
    }

    public ScreenNamesState getScreenNamesState() {
        return new ScreenNamesState(getCurrentScreen(), activityProvider.getItems(), activityProvider.getTopActivityName());
    }

    public final String getLastFragmentName() {
        if (!screenHistory.isEmpty()) {
            return ((TimedId) screenHistory.get(getHistorySize() - 1)).getId();
        }
        return null;
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public String getPreviousScreen() {
        // Walks from the newest entry back to the first one whose render delay has elapsed,
        // returns its name, and trims the history to that entry and the newer ones. With delay
        // 750, now 2000 and history [A@0, B@1000, C@1900], C is too recent, so B is returned and
        // the history becomes [B, C]. If no entry qualifies, null is returned and the history is
        // unchanged.
        long currentTime = System.currentTimeMillis();
        List<TimedId> tmpTimedIdHistory = Collections.synchronizedList(new ArrayList<>());
        String oldestRenderedScreenName = null;
        long oldestRenderedScreenTimestamp = 0;
        int index = screenHistory.size() - 1;
        while ((index >= 0)) {
            TimedId timedId = (TimedId) screenHistory.get(index);
            // Entries are inserted at the front so the copy keeps oldest-first order.
            tmpTimedIdHistory.add(0, timedId);
            if (isRenderDelayElapsed(currentTime, timedId.getTimestamp())) {
                oldestRenderedScreenName = timedId.getId();
                oldestRenderedScreenTimestamp = timedId.getTimestamp();
                screenHistory = tmpTimedIdHistory;
                break;
            }
            index--;
        }
        if (oldestRenderedScreenTimestamp != 0) {
            logger.log('d', "retrieving prevScreen %s", oldestRenderedScreenName);
        }
        return oldestRenderedScreenName;
    }

    public void scheduleStartScreen(final String screen, int delayBy) {
        // When enabled, a repeat of the current screen within 200 ms of its start is dropped; here
        // screen must not be null, because equals is called on it.
        if (isEnabled() && screen.equals(currentScreen) && System.currentTimeMillis() - screenStartTime < 200) {
            return;
        }
        // A negative delay throws only after the deduplication check, so a dropped repeat never
        // throws.
        if (delayBy < 0) {
            throw new IllegalArgumentException("Start screen delay must be greater or equal to zero");
        }
        try {
            // The task runs startScreen once after delayBy. A scheduling exception is logged and
            // swallowed, so the screen is simply not started.
            taskScheduler.scheduleOnce(new Runnable() {
                @Override
                public void run() {
                    startScreen(screen);
                }
            }, TaskScheduler.TaskType.StartScreen, false, delayBy);
        } catch (Exception e) {
            logger.logException('e', "Could not schedule task %s due to exception", e, TaskScheduler.TaskType.Fragment);
        }
    }

    /**
     * Immutable snapshot except fragmentNames, which stays null when no screen items are given.
     */
    public static final class ScreenNamesState {
        public final String screenName;
        public List fragmentNames;
        public final String activityName;

        public ScreenNamesState(String screenName, List screenItemNames, String activityName) {
            this.screenName = screenName;
            if (!CollectionUtils.isNullOrEmpty(screenItemNames)) {
                // Maps each ScreenItem to its name; a null item maps to null.
                this.fragmentNames = (List) CollectionUtils.mapNonNull(screenItemNames, new Transformer() {
                    public String nameOf(ScreenItem item) {
                        return item == null ? null : item.getName();
                    }

                    @Override
                    public Object apply(Object o) {
                        return nameOf((ScreenItem) o);
                    }
                });
            }
            this.activityName = activityName;
        }

        public String getActivityName() {
            return activityName;
        }

        public boolean isExcluded(@SuppressWarnings("rawtypes") Collection excludedScreens) {
            // An empty or null exclusion collection never excludes. Otherwise, a hit on the screen
            // name, any fragment name or the activity name excludes.
            return !CollectionUtils.isNullOrEmpty(excludedScreens) && (excludedScreens.contains(screenName) || CollectionUtils.containsAnyOf(excludedScreens, fragmentNames).booleanValue() || excludedScreens.contains(activityName));
        }

        public List getFragmentNames() {
            return fragmentNames;
        }

        public String getBestName() {
            // Preference order: the explicit screen name, then the last fragment name, then the
            // activity name, else null.
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            } else if (!CollectionUtils.isNullOrEmpty(fragmentNames)) {
                return (String) CollectionUtils.last(fragmentNames);
            } else if (!TextUtils.isEmpty(activityName)) {
                return activityName;
            } else {
                return null;
            }
        }

        public String getScreenName() {
            return screenName;
        }

        public String getLastFragmentName() {
            return (String) CollectionUtils.last(fragmentNames);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScreenNamesState that = (ScreenNamesState) o;

            if (!ObjectUtils.areEqual(screenName, that.screenName))
                return false;
            // equals and hashCode use the same three fields, so equal states hash alike.
            if (!CollectionUtils.isEqualCollection(fragmentNames, that.fragmentNames))
                return false;
            return ObjectUtils.areEqual(activityName, that.activityName);

        }

        @Override
        public int hashCode() {
            int result = 31 + (screenName == null ? 0 : screenName.hashCode());
            result = 31 * result + (fragmentNames == null ? 0 : CollectionUtils.hashOf(fragmentNames));
            result = 31 * result + (activityName != null ? activityName.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ScreenNamesState{" +
                    "screenName='" + screenName + '\'' +
                    ", fragmentName='" + CollectionUtils.joinToString(fragmentNames) + '\'' +
                    ", activityName='" + activityName + '\'' +
                    '}';
        }
    }
}
