/*
 * Applies session-wide rules to each event and decides whether it is kept. It first stamps the
 * event with orientation, sdk type and current screen names. It then drops events while the
 * session is paused (crashes excepted), screen events on excluded screens, swipes on screens that
 * exclude them, touch and tilt events on level-5 screens, and excluded action types. For
 * category-one touches it keeps only a share set by screenshotOnSwipeRatio. applyConfig replaces
 * the excluded actions, the ratio and the crash-handler recovery flag that process reads.
 */
package app.capture;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import agent.transport.MetadataStore;
import agent.transport.EventService;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.SessionConfigManager;
import app.deviceinfo.DeviceInfo;
import app.event.EventRecord;
import app.event.EventTypes;
import app.events.ActionType;
import app.locale.OrientationUtils;
import app.monitor.CrashHandler;
import app.monitor.ScreenPrivacyRules;
import app.monitor.ViewPropertyHelper;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;
import logging.Logger;
import logging.LoggerFactory;
import app.metrics.ScreenNameTracker;

public class SessionProcessor extends EventProcessor implements ConfigSubscriber {
    public static final Logger logger = LoggerFactory.getLogger(SessionProcessor.class);
    /**
     * Event types treated as screen changes for the exclude-screen check.
     */
    public static final Collection<EventTypes.EventType> screenEventTypes = Arrays.asList(EventTypes.EventType.Activity, EventTypes.EventType.Fragment, EventTypes.EventType.PageUnload);
    public final DeviceInfo deviceInfo;
    public final CrashHandler crashHandler;
    public final ScreenNameTracker screenNameTracker;
    public final EventService.SessionState sessionState;
    public final String sdkType;
    public final ViewStackManager viewStackManager;
    public final ViewPropertyHelper screenRegistry;

    /**
     * These three start at false, an empty list and 100, and applyConfig replaces them.
     */
    public boolean recoverFromOverwrite;
    public Collection<ActionType> excludedActions;
    public Integer screenshotOnSwipeRatio;

    public SessionProcessor(ServiceLocator services) {
        super(services);
        excludedActions = Collections.emptyList();
        screenshotOnSwipeRatio = 100;
        deviceInfo = (DeviceInfo) serviceLocator.getService(13);
        sessionState = (EventService.SessionState) serviceLocator.getService(26);
        screenRegistry = (ViewPropertyHelper) serviceLocator.getService(7);
        viewStackManager = (ViewStackManager) serviceLocator.getService(2);
        crashHandler = (CrashHandler) serviceLocator.getService(27);
        screenNameTracker = (ScreenNameTracker) serviceLocator.getService(28);
        String type = (String) ((MetadataStore) serviceLocator.getService(3)).getMetadata("sdkType");
        // Falls back to "Native" when no sdkType metadata is stored.
        sdkType = type == null ? "Native" : type;
    }

    @Override
    public ProcessResult process(EventRecord next, EventTypes.EventType moment) {
        // Only an index of -1 is replaced, with the current device orientation parsed into a
        // number.
        if (next.getEventIndex() == -1) {
            next.setEventIndex(OrientationUtils.parseOrientation(deviceInfo.getOrientation()));
        }
        next.setText(sdkType);
        // Screen names are attached before any discard check because the exclude-screen test reads
        // them back from the event.
        ScreenNameTracker.ScreenNamesState screenNames = screenNameTracker.getScreenNamesState();
        next.setScreenNames(screenNames);
        markDialogEvent(next);
        // Crash events are kept even while the session is paused; every other event is dropped.
        if (moment != EventTypes.EventType.Crash && viewStackManager.isPaused()) {
            logger.log('d', "Session is paused, EVENT %s is discarded!", next);
            return ProcessResult.Discard;
        }
        // Events already dispatched are exempt from the screen exclusion.
        if (screenEventTypes.contains(moment) && !next.isDispatched() && screenNameTracker.isExcludedScreen(next.getScreenNames())) {
            logger.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration", next.getActionType(), next.getScreenNames());
            return ProcessResult.Discard;
        }
        next.setScreenId(sessionState.getSessionId());
        ScreenPrivacyRules layoutInfo = screenRegistry.getScreenRules(next.getScreenNames());
        next.setScreenRules(layoutInfo);
        next.setElementName(screenNames.getBestName());
        if (next.getActionType() == ActionType.Activity) {
            next.setElementId(screenNameTracker.getPreviousScreen());
        }
        // Relies on getScreenRules returning non-null; null rules would throw here.
        if (ActionType.Swipe == next.getActionType() && layoutInfo.isExcludeOnSwipe()) {
            logger.log('d', "Discarding event on screen %s as swipe events excluded", next.getScreenNames());
            return ProcessResult.Discard;
        }
        // Reinstalls the crash handler only when recovery is configured and the default
        // uncaught-exception handler is no longer a CrashHandler.
        if (recoverFromOverwrite && (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) && crashHandler != null) {
            crashHandler.install();
        }
        if (shouldDiscardGesture(layoutInfo.getLevel(), moment)) {
            return ProcessResult.Discard;
        }
        // From here, an event with no action type is kept, a configured excluded type is dropped,
        // and non-touch events are kept.
        ActionType type = next.getActionType();
        if (type == null) {
            return ProcessResult.Processed;
        }
        if (excludedActions.contains(type)) {
            return ProcessResult.Discard;
        }
        if (moment != EventTypes.EventType.Touch) {
            return ProcessResult.Processed;
        }
        // Category-one touches are sampled: with a ratio of 30, a draw of 25 keeps the event and a
        // draw of 60 discards it.
        if (ActionType.isCategoryOne(type) && !exceedsSwipeRatio()) {
            return ProcessResult.Discard;
        }
        return ProcessResult.Processed;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /**
     * True only when the screen rules level is 5, and then only for Touch or Tilt events.
     */
    public final boolean shouldDiscardGesture(int level, EventTypes.EventType moment) {
        return level == 5 && (moment == EventTypes.EventType.Touch || moment == EventTypes.EventType.Tilt);
    }

    /**
     * Masks the event when the top element of the view stack has the type name Dialog; it never
     * clears a mask that is already set.
     */
    public final void markDialogEvent(EventRecord next) {
        if ("Dialog".equals(viewStackManager.getTopElement().getTypeName())) {
            next.setMasked(true);
        }
    }

    public final boolean exceedsSwipeRatio() {
        return screenshotOnSwipeRatio >= SessionConfigManager.randomPercent();
    }

    /**
     * Missing keys fall back to an empty exclusion list, a ratio of 100 and recovery turned off.
     */
    @Override
    public void applyConfig(Config config) {
        excludedActions = SessionConfigManager.toEventSet(config.getOrDefault("excludedActions", Collections.emptyList()));
        screenshotOnSwipeRatio = (Integer) config.getOrDefault("screenshotOnSwipeRatio", 100);
        recoverFromOverwrite = (Boolean) config.getSection("crashRecording").getOrDefault("recoverFromOverwrite", false);
    }
}
