/*
 * Decides, for screen-change events and for taps or long presses, whether to capture a clickmap of
 * the clickable views on screen, and turns the record into a clickmap event when one is captured.
 * process checks the enabled flag set by applyConfig, then isClickmapEligible, then
 * shouldCaptureClickmap. shouldCaptureClickmap picks a screen key by event type and applies the
 * pending check, the force flag, a per-session cap and a random chance. Capturing walks the view
 * tree with a ViewTreeSelector. When views are found, the record's event index is ORed into a
 * per-screen flag map that later pending checks read.
 */
package app.capture;

import android.view.View;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FeatureCapabilities;
import app.event.EventRecord;
import app.event.EventTypes;
import app.events.ActionType;
import app.events.EventKind;
import app.locale.CollectionUtils;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.FeatureFlag;
import app.monitor.ScreenPrivacyRules;
import app.monitor.ViewPropertyHelper;
import app.navigation.ServiceLocator;
import app.metrics.ScreenNameTracker;
import traversal.ViewTraverser;
import masking.SelectorSettings;
import masking.ViewTreeSelector;

public class ClickmapFeature extends EventProcessor implements ConfigSubscriber {

    public final static Logger LOG = LoggerFactory.getLogger(ClickmapFeature.class);
    /**
     * Screen-change event types that make an event eligible on their own; taps and long presses
     * qualify through their action type instead, see isClickmapEligible.
     */
    public static final Collection CLICKABLE_ACTIONS = new HashSet<>(Arrays.asList(
            EventTypes.EventType.Activity,
            EventTypes.EventType.Fragment,
            EventTypes.EventType.Dialog,
            EventTypes.EventType.StartScreenName));
    /**
     * Maps a screen key to the bitwise OR of the event indices under which a clickmap was recorded
     * for it. As a ConcurrentHashMap it rejects null keys, so a null screen name reaching
     * recordClickmapFlag or isClickmapPending throws NullPointerException.
     */
    public final Map clickmapFlagsByScreen = new ConcurrentHashMap<>();
    public final ViewTraverser viewTraverser;
    public final FeatureCapabilities featureFlags;
    public final ViewPropertyHelper viewHasher;
    public boolean clickmapEnabled;
    public boolean forceClickmap;
    public int clickmapsPerSession;
    public float clickmapCaptureChance;
    /**
     * Counts captures won by the random roll in shouldCaptureClickmap and is compared with
     * clickmapsPerSession; forced captures do not increment it.
     */
    public int clickmapsCaptured;
    public SelectorSettings selectorSettings;

    public ClickmapFeature(ServiceLocator serviceLocator, ViewTraverser viewTraverser) {
        this.viewTraverser = viewTraverser;
        context = serviceLocator;
        featureFlags = (FeatureCapabilities) serviceLocator.getService(12);
        viewHasher = (ViewPropertyHelper) serviceLocator.getService(7);
    }

    @Override
    public ProcessResult process(EventRecord extras, EventTypes.EventType eventType) {
        if (!clickmapEnabled) {
            return ProcessResult.Processed;
        }
        if (!isClickmapEligible(extras, eventType)) {
            return ProcessResult.Processed;
        }
        if (shouldCaptureClickmap(extras, eventType)) {
            LOG.log('d', "About to capture clickmap for screen %s", extras.getScreenNames().getBestName());
            long startTime = System.currentTimeMillis();
            // Traversal time is measured around the tree walk only and stored on the record as a
            // property, even when nothing is collected.
            Collection selectedViews = collectClickableViews(extras.getInputView(), extras.getScreenRules());
            extras.putProperty("ClickableViewsTotalTraverseTimeMillis", System.currentTimeMillis() - startTime);
            int eventPosition = extras.getEventIndex();
            // A null result (root view without resources) or an empty one leaves the record
            // otherwise unchanged and records no flag, so the screen stays pending.
            if (!CollectionUtils.isNullOrEmpty(selectedViews)) {
                extras.setSharedElements(selectedViews);
                extras.setEventType(EventKind.clickMap);
                extras.setSessionUuid(UUID.randomUUID());
                // The flag is stored under the key for the event type; for screen-change types
                // this matches the key shouldCaptureClickmap read, so isClickmapPending sees this
                // index as taken next time.
                if (eventType == EventTypes.EventType.Activity) {
                    recordClickmapFlag(extras.getScreenNames().getActivityName(), eventPosition);
                }
                if (eventType == EventTypes.EventType.Fragment) {
                    recordClickmapFlag(extras.getScreenNames().getLastFragmentName(), eventPosition);
                }
                if (eventType == EventTypes.EventType.StartScreenName) {
                    recordClickmapFlag(extras.getScreenNames().getScreenName(), eventPosition);
                }
                if (eventType == EventTypes.EventType.Dialog) {
                    recordClickmapFlag(getDialogKey(extras), eventPosition);
                }
                if (eventType == EventTypes.EventType.Touch) {
                    recordClickmapFlag(extras.getScreenNames().getBestName(), eventPosition);
                }
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /**
     * Synchronized on this instance so two callers never walk a view tree through the shared
     * traverser at the same time. Returns null rather than an empty collection when the root has
     * no Resources, since the display metrics for the selector come from them.
     */
    public final synchronized Collection collectClickableViews(View rootView, ScreenPrivacyRules maskingRules) {
        if (rootView.getResources() == null) {
            return null;
        }
        ViewTreeSelector clickableViewCollector = new ViewTreeSelector(viewHasher,
                rootView.getResources().getDisplayMetrics(),
                selectorSettings,
                maskingRules);
        viewTraverser.traverse(rootView, clickableViewCollector);
        return clickableViewCollector.getCollected();
    }

    /**
     * Merges by bitwise OR rather than replacing: recording index 2 and then 4 for one screen
     * stores 6.
     */
    public final void recordClickmapFlag(String screenKey, int orValue) {
        Integer screenFlags = (Integer) clickmapFlagsByScreen.get(screenKey);
        if (screenFlags != null) {
            orValue = orValue | screenFlags;
        }
        clickmapFlagsByScreen.put(screenKey, orValue);
    }

    /**
     * Pending means no bit of the record's event index is already set for the screen. With stored
     * flags 6, index 1 gives 6 & 1 = 0 and is pending, while index 4 gives 6 & 4 = 4 and is not.
     * An unknown screen counts as flags 0 and is always pending, as is an index of 0 on any
     * screen.
     */
    public final boolean isClickmapPending(EventRecord record, String screenKey) {
        Integer flags = (Integer) clickmapFlagsByScreen.get(screenKey);
        if (flags == null) {
            flags = 0;
        }
        int position = record.getEventIndex();
        return (flags & position) == 0;
    }

    @Override
    public void applyConfig(Config config) {
        // The section and remaining fields are read only while the feature flag is on; when it is
        // off, process returns at once and the earlier values are left in place.
        clickmapEnabled = featureFlags.isEnabled(FeatureFlag.clickmap);
        Config sectionConfig = config.getSection("clickmap");
        if (clickmapEnabled) {
            forceClickmap = (Boolean) sectionConfig.getOrDefault("forceClickmap", false);
            clickmapsPerSession = (Integer) sectionConfig.getOrDefault("clickmapsPerSession", 1);
            // The default 0.1 is a fraction, turned into a 10 percent chance in
            // shouldCaptureClickmap.
            clickmapCaptureChance = sectionConfig.getOrDefault("clickmapCaptureChance", 0.1f);
            selectorSettings = SelectorSettings.fromOptions(config);
            LOG.log('i', "Clickmap feature enabled with configuration:[forceClickmap: %b; "
                            + "maxClickmapToCapture: %d; clickmapCaptureChance: %f; "
                            + " selectorBuilderSettings:%s]",
                    forceClickmap,
                    clickmapsPerSession,
                    clickmapCaptureChance,
                    selectorSettings);
        }
    }

    public final String getScreenKey(EventRecord record) {
        String screenKey;
        if (record.getActionType() == ActionType.Alert) {
            screenKey = getDialogKey(record);
        } else {
            screenKey = record.getScreenNames().getBestName();
        }
        return screenKey;
    }

    /**
     * The screen key defaults to the activity name and is replaced for fragment, start-screen-name
     * and dialog events, and for taps or long presses through getScreenKey. The pending check runs
     * before the force flag, so forcing never repeats a capture for a screen whose flags already
     * share bits with this index.
     */
    public final boolean shouldCaptureClickmap(EventRecord record, EventTypes.EventType eventType) {
        ScreenNameTracker.ScreenNamesState screenNamesState = record.getScreenNames();
        String screenKey = screenNamesState.getActivityName();
        if (eventType == EventTypes.EventType.Fragment) {
            screenKey = screenNamesState.getLastFragmentName();
        } else if (eventType == EventTypes.EventType.StartScreenName) {
            screenKey = screenNamesState.getScreenName();
        } else if (eventType == EventTypes.EventType.Dialog) {
            screenKey = getDialogKey(record);
        } else if (ActionType.isTapOrLongPress(record.getActionType())) {
            screenKey = getScreenKey(record);
        }

        if (!isClickmapPending(record, screenKey)) {
            return false;
        }
        if (forceClickmap) {
            return true;
        }
        if (clickmapsCaptured >= clickmapsPerSession) {
            return false;
        }
        // The chance is scaled to percent and compared with Math.random() * 100, which lies in [0,
        // 100): a chance of 0.1 gives 10 and wins about one roll in ten, while 1.0 gives 100 and
        // always wins. A zero chance is rejected explicitly because Math.random() may return 0.0,
        // and 0 >= 0 would otherwise capture.
        float roll = clickmapCaptureChance * 100;
        if (roll == 0) {
            return false;
        }
        boolean isClickmapTime = roll >= (Math.random() * 100.0);
        if (isClickmapTime) {
            clickmapsCaptured++;
        }
        return isClickmapTime;
    }

    /**
     * Screen-change types or tap and long-press actions qualify, but never on a screen whose rules
     * report high level or on a record already finished.
     */
    public final boolean isClickmapEligible(EventRecord extras, EventTypes.EventType eventType) {
        return (CLICKABLE_ACTIONS.contains(eventType) || ActionType.isTapOrLongPress(extras.getActionType()))
                && !extras.getScreenRules().isHighLevel()
                && !extras.isFinished();
    }

    /**
     * The key joins the activity name with the input view's string form, so dialog views with
     * different string forms on one activity get separate flag entries.
     */
    public final String getDialogKey(EventRecord extras) {
        return extras.getScreenNames().getActivityName() + ">Dialog>" + extras.getInputView();
    }

    @Override
    public String toString() {
        return ClickmapFeature.class.getSimpleName();
    }

}
