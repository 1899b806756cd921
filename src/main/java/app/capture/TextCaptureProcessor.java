/*
 * Gathers visible on-screen texts, and optionally masking info per view, from the tree under an
 * event's input view. It runs only when the content-capture or masking-info feature is on and the
 * screen rule level is not 5. Text is read only when the configured capture mode reaches the level
 * required by the event's gesture or trigger type. Before walking, it fills the event's pending
 * mask items from the sensitive-view finder, and TextCollector skips subtrees that are off-screen,
 * sensitive, omitted from analytics or masked. Collected texts go to addHiddenElements, and the
 * event is flagged when any text was found.
 */
package app.capture;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import agent.MaskingMode;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FeatureCapabilities;
import app.event.EventRecord;
import app.event.EventTypes;
import app.event.MaskingInfo;
import app.event.TextInfo;
import app.events.ActionType;
import app.locale.CollectionUtils;
import masking.SelectorSettings;
import masking.SensitiveViewFinder;
import app.monitor.FeatureFlag;
import app.monitor.ViewPropertyHelper;
import app.metrics.ScreenNameTracker;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;
import traversal.ViewTraverser;
import views.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextCaptureProcessor extends EventProcessor implements ConfigSubscriber {

    // Capture level needed for each trigger event type
    public static final Map triggerLevels;
    // Capture level needed for each gesture, takes precedence over the trigger level
    public static final Map gestureLevels;

    static {
        // Trigger types missing from both maps, with no matching gesture, need level 5 (see
        // isCaptureEnabled), which no capture mode reaches.
        triggerLevels = new HashMap(4);
        triggerLevels.put(EventTypes.EventType.Activity, 1);
        triggerLevels.put(EventTypes.EventType.Dialog, 1);
        triggerLevels.put(EventTypes.EventType.Fragment, 2);
        triggerLevels.put(EventTypes.EventType.StartScreenName, 1);
        triggerLevels.put(EventTypes.EventType.Key, 3);

        gestureLevels = new HashMap(4);
        gestureLevels.put(ActionType.Tap, 3);
        gestureLevels.put(ActionType.LongPress, 3);
        gestureLevels.put(ActionType.Swipe, 4);
        gestureLevels.put(ActionType.Scroll, 4);
    }

    public final FeatureCapabilities features;
    public final ScreenNameTracker screenTracker;
    public final ViewPropertyHelper screenNameResolver;
    public final ViewStackManager viewStackManager;
    public final ViewTraverser viewWalker;
    public final SensitiveViewFinder sensitiveViewFinder;
    /**
     * The default of 2 is the level that parseCaptureMode gives for "segments".
     */
    public Integer captureMode = 2;
    public SelectorSettings captureSettings;
    /**
     * Per-text character cap. A longer text is skipped rather than truncated.
     */
    public int maxElementLength = 1000;
    /**
     * Cap on the total characters collected per walk. Reaching it stops the walk.
     */
    public int maxViewLength = 10000;

    public TextCaptureProcessor(SensitiveViewFinder sensitiveViewFinder, ViewTraverser viewWalker,
            ServiceLocator serviceLocator) {
        this.viewWalker = viewWalker;
        this.features = (FeatureCapabilities) serviceLocator.getService(12);
        this.screenTracker = (ScreenNameTracker) serviceLocator.getService(28);
        this.screenNameResolver = (ViewPropertyHelper) serviceLocator.getService(7);
        this.viewStackManager = (ViewStackManager) serviceLocator.getService(2);
        this.sensitiveViewFinder = sensitiveViewFinder;
    }

    /**
     * Matching ignores case. An unknown or null mode falls back to 2. Higher levels capture text
     * for more event kinds.
     */
    public static int parseCaptureMode(String mode) {
        if ("screens".equalsIgnoreCase(mode)) {
            return 1;
        }
        if ("segments".equalsIgnoreCase(mode)) {
            return 2;
        }
        if ("gestures".equalsIgnoreCase(mode)) {
            return 3;
        }
        return "motionGestures".equalsIgnoreCase(mode) ? 4 : 2;
    }

    @Override
    public EventProcessor.ProcessResult process(EventRecord event, EventTypes.EventType eventType) {
        if (!(this.features.isEnabled(FeatureFlag.contentCapture) || this.features.isEnabled(
                FeatureFlag.maskingInfo)) || event.getScreenRules().getLevel() == 5) {
            return EventProcessor.ProcessResult.Processed;
        }

        View view = event.getInputView();
        // Text needs both a sufficient capture level and the contentCapture flag. Masking info
        // needs only the maskingInfo flag.
        boolean allowText = isCaptureEnabled(event, eventType) &&
                this.features.isEnabled(FeatureFlag.contentCapture);
        boolean allowViews = this.features.isEnabled(FeatureFlag.maskingInfo);
        if (view != null && (allowText || allowViews)) {
            ScreenNameTracker.ScreenNamesState currentState = this.screenTracker.getScreenNamesState();
            if (!event.getScreenNames().equals(currentState)) {
                event.setScreenNames(currentState);
                event.setScreenRules(this.screenNameResolver.getScreenRules(currentState));
            }

            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            // The bounds are the whole display in pixels from the origin, not the input view's own
            // rect.
            Rect bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
            // Pending mask items are gathered only when the event has none yet and is not
            // completed, so reprocessing an event reuses the earlier items. Null mapping results
            // are dropped.
            if (CollectionUtils.isNullOrEmpty(event.getPendingItems()) && !event.isCompleted()) {
                Collection recorded = this.sensitiveViewFinder.collectCached(
                        event.getScreenRules(),
                        view,
                        this.viewStackManager.isDialogLike(),
                        this.viewStackManager.getTopElement().hashCode()
                );
                Collection pending = CollectionUtils.mapNonNull(recorded, PainterSnapshotProcessor.plainMaskFilter);
                event.addPendingItems(pending);
            }

            TextCollector collector = new TextCollector(bounds, allowText, allowViews, event, this.captureSettings, this.maxElementLength, this.maxViewLength);
            this.viewWalker.traverse(view, collector);
            // When text capture is off the set stays empty, so the event is not flagged.
            Collection texts = TextCollector.collectTexts(collector);
            event.addHiddenElements(texts);
            if (allowViews) {
                event.setNodes(collector.getCollectedViews());
            }

            if (!CollectionUtils.isNullOrEmpty(texts)) {
                event.markFlagged();
            }
        }

        return EventProcessor.ProcessResult.Processed;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    public final boolean isCaptureEnabled(EventRecord event, EventTypes.EventType eventType) {
        ActionType actionType = event.getActionType();
        Integer levelNeeded;
        // A gesture entry takes precedence over the trigger entry. For example, a Tap needs 3, so
        // the default mode 2 reads no text while "gestures" does. Swipe and Scroll need 4 and are
        // read only under "motionGestures". An Activity event without a gesture needs 1 and is
        // read under every mode.
        if (actionType != null && gestureLevels.containsKey(actionType)) {
            levelNeeded = (Integer) gestureLevels.get(actionType);
        } else {
            levelNeeded = triggerLevels.containsKey(eventType) ? (Integer) triggerLevels.get(eventType) : null;
        }

        int requiredLevel = levelNeeded == null ? 5 : levelNeeded;
        return this.captureMode >= requiredLevel;
    }

    @Override
    public void applyConfig(Config config) {
        Config contentConfig = config.getSection("contentCapture");
        this.captureMode = parseCaptureMode(
                (String) contentConfig.getOrDefault("captureOn", "segments")
        );
        // The casts mean a value of the wrong type in the config section throws ClassCastException
        // here.
        this.maxViewLength = (Integer) contentConfig.getOrDefault("maxViewLength", 10000);
        this.maxElementLength = (Integer) contentConfig.getOrDefault("maxElementLength", 1000);
        this.captureSettings = SelectorSettings.fromOptions(config);
    }

    public static class TextCollector extends ViewTraverser.ViewVisitor {

        public final int maxElementLength;
        /**
         * A LinkedHashSet keeps first-seen order and drops texts that TextInfo equality treats as
         * duplicates, so a repeated text does not count against the total again.
         */
        public final Set uniqueTexts = new LinkedHashSet();
        public final List collectedViews = new ArrayList();
        public final Rect bounds;
        public final SelectorSettings settings;
        public final int maxViewLength;
        public final ViewTraverser.TraversalContext walkOptions;
        public final boolean captureText;
        public final boolean captureViews;
        public final EventRecord event;
        public int totalTextLength = 0;

        public TextCollector(Rect bounds, boolean captureText, boolean captureViews,
                EventRecord event, SelectorSettings settings, int maxElementLength, int maxViewLength) {
            this.bounds = bounds;
            this.event = event;
            this.settings = settings;
            this.maxElementLength = maxElementLength;
            this.maxViewLength = maxViewLength;
            ViewTraverser.TraversalContext.ContextBuilder options = ViewTraverser.TraversalContext.ContextBuilder.create();
            // Dependent views are added to the traversal only when masking info is being
            // collected.
            if (captureViews) {
                options.enableDependentViews();
            }

            this.walkOptions = options.build();
            this.captureText = captureText;
            this.captureViews = captureViews;
        }

        public static Collection collectTexts(TextCollector collector) {
            return collector.getTexts();
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return this.settings;
        }

        @Override
        public ViewTraverser.TraversalContext getTraversalContext() {
            return this.walkOptions;
        }

        @Override
        public ViewTraverser.VisitResult visit(String path, String name, Object view) {
            return this.visitView(path, name, (View) view);
        }

        public ViewTraverser.VisitResult visitView(String path, String name, View view) {
            // Invisible or gone views and their subtrees are skipped.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                boolean inBounds = ViewUtils.isWithinBounds(view, this.bounds);
                // Masking info is recorded before the sensitivity check, so sensitive views still
                // appear in the collected views while their text and subtree are skipped.
                if (this.captureViews && this.isCapturable(view) && inBounds) {
                    this.collectedViews.add(new MaskingInfo(view, path, name));
                }

                MaskingMode mode = this.event.getScreenRules().resolveForView(view, path, true);
                if (!inBounds || mode.isSensitive() || mode.isOmitAnalytics() || ViewUtils.isMasked(view, this.event.getPendingItems())) {
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }

                if (view instanceof TextView) {
                    CharSequence text = ((TextView) view).getText();
                    if (this.captureText) {
                        // The limits are checked before the set insertion, so a rejected text is
                        // never stored. For example, with a total of 9500 and a limit of 10000, a
                        // 600-char text is skipped, while a 500-char text brings the total to
                        // 10000 and stops the walk.
                        if (!TextUtils.isEmpty(text) && this.isWithinLimits(text) && this.uniqueTexts.add(
                                new TextInfo(text.toString()))) {
                            this.totalTextLength += text.length();
                        }

                        if (this.totalTextLength >= this.maxViewLength) {
                            return ViewTraverser.VisitResult.Stop;
                        }
                    }
                }

                return ViewTraverser.VisitResult.Continue;
            }
            return ViewTraverser.VisitResult.IgnoreChildren;
        }

        public List getCollectedViews() {
            return this.collectedViews;
        }

        public final boolean isWithinLimits(CharSequence text) {
            return text.length() <= this.maxElementLength && text.length() + this.totalTextLength <= this.maxViewLength;
        }

        public final Collection getTexts() {
            return this.uniqueTexts;
        }

        /**
         * Only text, image, web and seek-bar views produce masking info. Groups and other widgets
         * are walked but not recorded.
         */
        public final boolean isCapturable(View view) {
            return view instanceof TextView || view instanceof ImageView || view instanceof WebView ||
                    view instanceof AbsSeekBar;
        }
    }
}
