/*
 * Finds which view a touch event hit by walking the view tree from the event's input view with a
 * tap or scroll visitor chosen by gesture kind, then stores the hit view and a detail map on the
 * event. Visitors write candidates into one ClickState owned by the processor. collectTarget runs
 * the walk and then takes and resets that state, so walk and take must happen in that order and
 * walks must not overlap. When the hit is a compose view the platform handler supports, the walk
 * is rerun on a resolved view's tree. WebView hits refresh screen names and rules, and in hybrid
 * mode a sensitive WebView makes the event be discarded.
 */
package app.capture;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import agent.WebViewBridge;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.event.EventRecord;
import app.event.EventTypes;
import app.events.ActionType;
import app.exception.InvalidDialogException;
import logging.Logger;
import logging.LoggerFactory;
import masking.PlatformHandler;
import app.monitor.ViewPropertyHelper;
import app.metrics.ScreenNameTracker;
import app.navigation.ServiceLocator;
import app.navigation.ViewElementFactory;
import app.recording.EventRecorder;
import app.config.AppSettings;
import traversal.ViewTraverser;
import app.view.ViewBounds;
import views.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GestureProcessor extends EventProcessor implements ConfigSubscriber {
    public static final String tag = GestureProcessor.class.getSimpleName();
    public static final Logger logger = LoggerFactory.getLogger(GestureProcessor.class);
    public final ViewTraverser viewWalker;
    public final WebViewBridge webViewBridge;
    public final ScreenNameTracker screenTracker;
    public final ViewPropertyHelper screenNameResolver;
    public final PlatformHandler platformHandler;
    public final EventRecorder eventRecorder;
    /**
     * Single mutable capture slot shared by every strategy this processor creates. Strategies
     * write to it during a walk and takeResult clears it.
     */
    public final ClickState captureState = new GestureProcessor.ClickState();
    /**
     * Compares exact runtime classes, so a subclass of FrameLayout does not match
     * FrameLayout.class. ScrollStrategy relies on this to exclude only the plain layout classes
     * themselves. The field is public and non-final, so it can be replaced.
     */
    public ViewMatcher viewMatcher = new ViewMatcher() {
        @Override
        public boolean matches(View view, Class cls) {
            return cls == view.getClass();
        }
    };
    /**
     * Pixel radius within which a non-clickable group's single leaf child still counts as tapped.
     * It defaults to 100 and is overwritten by applyConfig.
     */
    public int pixelRadius = 100;
    /**
     * When true, a clickable group under the tap is replaced by its first displayed TextView
     * descendant, if one exists.
     */
    public boolean searchTextOnClick;

    public GestureProcessor(ServiceLocator serviceLocator, WebViewBridge webViewBridge,
            ViewTraverser viewWalker, EventRecorder eventRecorder) {
        this.webViewBridge = webViewBridge;
        this.viewWalker = viewWalker;
        this.eventRecorder = eventRecorder;
        // Services are fetched by numeric id and cast, so an id that maps to another type fails
        // here with ClassCastException at construction.
        this.screenTracker = (ScreenNameTracker) serviceLocator.getService(28);
        this.screenNameResolver = (ViewPropertyHelper) serviceLocator.getService(7);
        this.platformHandler = new PlatformHandler(serviceLocator);
    }

    @Override
    public EventProcessor.ProcessResult process(EventRecord event, EventTypes.EventType eventType) throws InvalidDialogException {
        // Only touch events are resolved; every other type passes through as Processed with the
        // event untouched.
        if (EventTypes.EventType.Touch != eventType) {
            logger.log('d', "Event does not have view skipping");
            return EventProcessor.ProcessResult.Processed;
        }

        View view = event.getInputView();
        // createStrategy picks the visitor from the event's action type. The strategy object is
        // kept because it is checked again below for the first view group.
        ViewTraverser.WalkStrategy strategy = this.createStrategy(event, view);
        Pair pair = this.collectTarget(view, strategy);
        View target = (View) pair.first;
        // An empty ClickState after the walk means no visitor chose a view, and this is raised as
        // InvalidDialogException instead of returning a result.
        if (target == null) {
            throw new InvalidDialogException(String.format("No view associated with last event %s", event));
        }

        // For a compose view, the tree is walked again from the resolved view with a fresh
        // strategy built for that view, and its result replaces the first one. The view ref set
        // further down still comes from the first walk's strategy.
        if (this.isComposeView(target)) {
            View hybridView = this.resolveWebView(target, event);
            pair = this.collectTarget(hybridView, this.createStrategy(event, hybridView));
            target = (View) pair.first;
            if (target == null) {
                throw new InvalidDialogException(String.format("No view associated with last event %s on plugin tree", event));
            }

            // Storing the resolved view on the event means a later resolveWebView call for this
            // event returns it directly instead of searching again.
            event.setTargetView(hybridView);
        }

        if (logger.isDebugEnabled()) {
            logger.log('i', "User clicked on  %s", target.getClass().getSimpleName());
        }

        event.setHitView(target);
        // The detail map holds the capture method, view kind, setTarget call count and simple
        // class name, as built by ClickState.buildDetails.
        event.putProperties((Map) pair.second);
        // Only tap walks record a first trackable view group. It is held weakly, so the event does
        // not keep the group alive.
        if (strategy instanceof TapStrategy) {
            event.setViewRef(((TapStrategy) strategy).getFirstViewGroup());
        }

        if (target instanceof WebView) {
            // Screen names are refreshed and the rules recomputed only when they differ from the
            // tracker's current state, so the sensitivity check below uses up-to-date rules.
            ScreenNameTracker.ScreenNamesState screenNamesState = this.screenTracker.getScreenNamesState();
            if (!event.getScreenNames().equals(screenNamesState)) {
                event.setScreenNames(screenNamesState);
                event.setScreenRules(this.screenNameResolver.getScreenRules(screenNamesState));
            }

            // In hybrid mode a WebView that the screen rules mark as sensitive drops the whole
            // event. Outside hybrid mode sensitivity is not checked here.
            if (this.webViewBridge.isHybridMode() && event.getScreenRules().resolveForView(target, null, false)
                    .isSensitive()) {
                logger.log('d',
                        "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s",
                        event, eventType);
                return EventProcessor.ProcessResult.Discard;
            }

            logger.log('d',
                    "View is unmasked, handling it from native side as well as hybrid");
            event.putProperty("HYBRID_WEB_VIEW_NATIVE_RECORD",
                    String.format(
                            "Recording hybrid webview as webview at screen %s is set as unmask",
                            event.getScreenNames())
            );
            // The same property key is written again, so in hybrid mode this message, which
            // includes the tracked WebView count, replaces the one above.
            if (this.webViewBridge.isHybridMode()) {
                event.putProperty("HYBRID_WEB_VIEW_NATIVE_RECORD",
                        String.format(
                                "Hybrid replay enabled but webview at screen %s isn't tracked. currently tracked webview count is %d",
                                event.getScreenNames(), this.webViewBridge.getViewCount())
                );
            }
        }

        return EventProcessor.ProcessResult.Processed;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /**
     * Pair.first is the chosen view or null, and Pair.second is its detail map or null. Because
     * takeResult resets the state, each call starts from an empty ClickState.
     */
    public final Pair collectTarget(View view, ViewTraverser.WalkStrategy strategy) {
        this.viewWalker.traverse(view, strategy);
        return this.getCaptureState().takeResult();
    }

    /**
     * A target view already stored on the event takes precedence. Otherwise the platform handler
     * searches from the given view, and it is passed the event's masked flag.
     */
    public View resolveWebView(View view, EventRecord event) {
        if (event.getTargetView() != null) {
            return event.getTargetView();
        } else {
            return this.platformHandler.findTarget(view, event.isMasked());
        }
    }

    /**
     * Tap, zoom and long-press gestures use only the start point. For example, a Tap starting at
     * (120, 300) with the default radius gives TapStrategy(120, 300, view, 100,
     * searchTextOnClick). Swipe and Scroll use both start and end points. Any other action type
     * returns null.
     */
    public final ViewTraverser.WalkStrategy createStrategy(EventRecord event, View view) {
        ActionType actionType = event.getActionType();
        ViewBounds startBounds = event.getGestureStart();
        ViewBounds endBounds = event.getGestureEnd();
        ViewTraverser.WalkStrategy strategy = null;

        switch (actionType) {
            case Tap:
            case ZoomIn:
            case ZoomOut:
            case LongPress:
                strategy = new TapStrategy(
                        startBounds.getX(), startBounds.getY(), view, this.pixelRadius,
                        this.searchTextOnClick);
                break;
            case Swipe:
            case Scroll:
                strategy = new ScrollStrategy(
                        startBounds.getX(), startBounds.getY(), endBounds.getX(), endBounds.getY());
                break;
            default:
                break;
        }

        return strategy;
    }

    @Override
    public void applyConfig(Config config) {
        // Missing keys fall back to a 100 px radius and to no textual-sibling search.
        this.pixelRadius = config.getOrDefault("pixelRadiusSettingConfig", 100);
        this.searchTextOnClick = (Boolean) config.getOrDefault("searchTextualValueOnClick",
                Boolean.FALSE);
    }

    /**
     * Both conditions must hold: the platform handler must be supported, and the view must match
     * the compose selector through the AppSettings singleton.
     */
    public boolean isComposeView(View view) {
        return this.platformHandler.isSupported() &&
                this.matchesSelector(ViewElementFactory.COMPOSE_VIEW, view);
    }

    public final boolean matchesSelector(String selector, View view) {
        return AppSettings.getInstance().matches(selector, view);
    }

    @Override
    public String toString() {
        return tag;
    }

    private GestureProcessor.ClickState getCaptureState() {
        return this.captureState;
    }

    public static interface ViewMatcher {
        boolean matches(View view, Class cls);
    }

    /**
     * Visitor that looks for the scrollable container under the swipe start point. It falls back
     * to a leaf that spans both the start and end points.
     */
    public class ScrollStrategy extends ViewTraverser.SelectorVisitor {

        public final float swipeStartX;
        public final float swipeStartY;
        public final float swipeEndX;
        public final float swipeEndY;

        public ScrollStrategy(float startX, float startY, float endX, float endY) {
            this.swipeStartX = startX;
            this.swipeStartY = startY;
            this.swipeEndX = endX;
            this.swipeEndY = endY;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            // A null view ends the whole walk.
            if (view == null) {
                return ViewTraverser.VisitResult.Stop;
            } else if (view.getVisibility() != View.VISIBLE) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            } else {
                Rect rect = ViewUtils.getScreenRect(view);
                // Coordinates are truncated to int before the hit test. Views that miss the start
                // point have their children ignored, as handled at the bottom of this method.
                if (rect.contains((int) this.swipeStartX, (int) this.swipeStartY)) {
                    // A WebView under the start point wins immediately and ends the walk.
                    if (view instanceof WebView) {
                        GestureProcessor.this.getCaptureState().setTarget("scrollableView",
                                "viewWebView", view);
                        return ViewTraverser.VisitResult.Stop;
                    } else {
                        // Any view group other than the plain layouts counts as a scroll target
                        if ((view instanceof ViewGroup &&
                                !GestureProcessor.this.viewMatcher.matches(view, FrameLayout.class) &&
                                        !GestureProcessor.this.viewMatcher.matches(view,
                                                LinearLayout.class)
                                        &&
                                        !GestureProcessor.this.viewMatcher.matches(view,
                                                RelativeLayout.class)
                        ) || ViewUtils.isScrollable(view)) {
                            // The match is stored, but the walk continues, so a matching view
                            // visited later under the start point overwrites it.
                            GestureProcessor.this.getCaptureState().setTarget("scrollableView",
                                    "uniqueViewGroup", view);
                            return ViewTraverser.VisitResult.Continue;
                        }

                        // Fallback that fills the slot only while it is still empty: a non-group
                        // view whose rect contains both points. For example, a swipe from (50,
                        // 400) to (50, 420) inside a button keeps the button unless a container is
                        // stored first. A container found later still replaces it.
                        if (GestureProcessor.this.getCaptureState().isEmpty() &&
                                !(view instanceof ViewGroup) &&
                                rect.contains((int) this.swipeEndX, (int) this.swipeEndY)) {
                            GestureProcessor.this.getCaptureState().setTarget("scrollableView",
                                    "nonScrollableView", view);
                            return ViewTraverser.VisitResult.Continue;
                        }

                        return ViewTraverser.VisitResult.Continue;
                    }
                }

                return ViewTraverser.VisitResult.IgnoreChildren;
            }
        }
    }

    /**
     * Visitor that picks the most specific view under a tap point. It prefers tagged views,
     * WebViews and clickable groups, and otherwise takes leaf views.
     */
    public class TapStrategy extends ViewTraverser.SelectorVisitor {

        public final float tapX;
        public final float tapY;
        public final Rect targetBounds;
        public final int tapRadius;
        public final boolean preferTextualSibling;
        public WeakReference firstViewGroup;

        public TapStrategy(float clickX, float clickY, View rootView, int clickPixelRadius,
                boolean shouldSearchTextualSibling) {
            this.tapX = clickX;
            this.tapY = clickY;
            // The root's screen rect is computed once, at construction. It is the reference for
            // judging whether a leaf covers more than half of the root.
            this.targetBounds = ViewUtils.getScreenRect(rootView);
            this.tapRadius = clickPixelRadius;
            this.preferTextualSibling = shouldSearchTextualSibling;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            if (view == null) {
                return ViewTraverser.VisitResult.Stop;
            }

            boolean isViewVisible = this.isVisible(view);
            Rect viewRect = ViewUtils.getScreenRect(view);
            // Invisible views and views whose rect misses the tap point are pruned together with
            // their subtrees.
            if (!(isViewVisible && viewRect.contains((int) this.tapX, (int) this.tapY))) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            }

            ViewGroup parent;
            // Only the first trackable ViewGroup containing the tap is recorded. Later groups are
            // skipped because the reference is already non-null.
            if (this.firstViewGroup == null && view instanceof ViewGroup) {
                parent = (ViewGroup) view;
                if (ViewUtils.isTrackableGroup(parent)) {
                    this.firstViewGroup = new WeakReference(parent);
                }
            }

            // A view the recorder has tagged wins outright and ends the walk.
            if (this.getEventRecorder().isTagged(view)) {
                GestureProcessor.this.getCaptureState().setTarget("coordinateView", "viewTag", view);
                return ViewTraverser.VisitResult.Stop;
            }

            if (view instanceof ViewGroup) {
                parent = (ViewGroup) view;
                if (parent instanceof WebView) {
                    GestureProcessor.this.getCaptureState().setTarget("coordinateView", "viewWebView", parent);
                    return ViewTraverser.VisitResult.Stop;
                }

                // A clickable group is stored, or its textual descendant when that option is on,
                // and the walk usually continues so a deeper clickable view can overwrite it.
                // ViewUtils.shouldStopTraversal decides whether the group itself ends the walk.
                if (this.hasClickable(parent)) {
                    View sibling;
                    if (this.preferTextualSibling) {
                        sibling = this.findTextualValue(parent);
                        if (sibling != null) {
                            GestureProcessor.this.getCaptureState().setTarget("coordinateView",
                                    "setTextualSiblingView", sibling);
                            return ViewTraverser.VisitResult.Continue;
                        }
                    }

                    GestureProcessor.this.getCaptureState().setTarget("coordinateView", "viewFunctional",
                            view);
                    return ViewUtils.shouldStopTraversal(view)
                            ? ViewTraverser.VisitResult.Stop
                            : ViewTraverser.VisitResult.Continue;
                } else if (GestureProcessor.this.isComposeView(parent)) {
                    GestureProcessor.this.getCaptureState().setTarget("coordinateView",
                            "jetpackComposeView",
                            parent);
                    return ViewTraverser.VisitResult.Continue;
                } else {
                    // A non-clickable, non-compose group with exactly one child that is not a
                    // ViewGroup lends that child as the target. This happens only if the child is
                    // visible and within tapRadius of the tap.
                    if (parent.getChildCount() > 0 && this.hasSingleNonGroupChild(parent)) {
                        View sibling = this.getSingleChild(parent);
                        GestureProcessor.logger.log('d',
                                "current View: %s contain single none ViewGroup childView: %s attempting to fetch if intersects with the click coordinates",
                                new Object[]{
                                        ViewUtils.describeView(view), ViewUtils.describeView(sibling)});
                        if (sibling != null) {
                            GestureProcessor.logger.log('d',
                                    "childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.",
                                    new Object[]{
                                            ViewUtils.describeView(sibling)});
                            GestureProcessor.this.getCaptureState().setTarget("coordinateView",
                                    "childViewIntersects", sibling);
                            return ViewTraverser.VisitResult.Continue;
                        }
                    }

                    return ViewTraverser.VisitResult.Continue;
                }
            } else if (GestureProcessor.this.getCaptureState().view == null ||
                    !(this.isRectLargeEnough(this.targetBounds, viewRect) ||
                            !(view instanceof TextView))) {
                GestureProcessor.this.getCaptureState().setTarget("coordinateView", "tapViewSet", view);
                return this.isRectLargeEnough(this.targetBounds, viewRect)
                        ? ViewTraverser.VisitResult.Continue
                        : ViewTraverser.VisitResult.Stop;
            } else {
                // Something is already stored and this leaf is either not a TextView or a large
                // one, so the walk ends with the earlier choice kept.
                return ViewTraverser.VisitResult.Stop;
            }
        }

        public final View getSingleChild(ViewGroup view) {
            View childView = view.getChildAt(0);
            // Returns null when the only child is invisible or farther than tapRadius from the tap
            // point.
            return this.isVisible(childView) && this.isWithinRadius(childView) ? childView : null;
        }

        // True when the inner rect is larger than half of the outer one
        public final boolean isRectLargeEnough(Rect outer, Rect inner) {
            // The halves use integer division and the comparison is strict. For example, an outer
            // height of 1921 gives 960, so the inner height must be at least 961.
            return (outer.bottom - outer.top) / 2 < inner.bottom - inner.top && (outer.right - outer.left) / 2 < inner.right - inner.left;
        }

        /**
         * Depth-first search for the first displayed TextView. A TextView is accepted before the
         * depth check, so children at depth 5 are still inspected, but groups at depth 5 are not
         * searched further. An undisplayed view excludes its whole subtree.
         */
        public final View findTextualSibling(View view, int depth) {
            if (!ViewUtils.isDisplayed(view)) {
                return null;
            } else if (view instanceof TextView) {
                this.getLogger().log('d', "Textual View found on depth: %s",
                        new Object[]{
                                depth});
                return view;
            } else if (depth > 4) {
                this.getLogger().log('d',
                        "Searching for sibling Textual View reached max depth limit: %s on View: %s",
                        new Object[]{
                                depth, view});
                return null;
            } else {
                this.getLogger().log('d', "No textual sibling on depth: %s",
                        new Object[]{
                                depth});
                ++depth;
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    int childCount = viewGroup.getChildCount();

                    for (int i = 0; i < childCount; ++i) {
                        View childView = this.findTextualSibling(viewGroup.getChildAt(i), depth);
                        if (childView != null) {
                            return childView;
                        }
                    }
                }

                // Reached both for non-group views and for groups where no child yielded a
                // TextView.
                this.getLogger().log('d',
                        "Current View on depth: %s Not a ViewGroup returning NULL",
                        new Object[]{
                                depth});
                return null;
            }
        }

        public final boolean hasSingleNonGroupChild(ViewGroup parent) {
            return parent.getChildCount() == 1 && !(parent.getChildAt(0) instanceof ViewGroup);
        }

        public final View findTextualValue(ViewGroup view) {
            View valueView = this.searchTextualChild(view);
            if (valueView != null) {
                this.getLogger().log('s', "Textual value found: %s",
                        new Object[]{
                                ViewUtils.describeView(valueView)});
                return valueView;
            } else {
                this.getLogger().log('s',
                        "Textual value NOT found in view: %s", new Object[]{
                                ViewUtils.describeView(view)});
                return null;
            }
        }

        /**
         * The direct children are searched in index order starting at depth 0, and the first hit
         * is returned.
         */
        public final View searchTextualChild(ViewGroup view) {
            int childCount = view.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View sibling = this.findTextualSibling(view.getChildAt(i), 0);
                if (sibling != null) {
                    return sibling;
                }
            }

            return null;
        }

        // Distance from the tap point to the closest point of the view's rect
        public final boolean isWithinRadius(View targetView) {
            Rect rect = ViewUtils.getScreenRect(targetView);
            // Clamps the tap point onto the rect and compares squared distances against the
            // squared radius. For example, a tap at (100, 100) and a rect with left 150, top 50,
            // right 300 and bottom 200 give the closest point (150, 100) and a squared distance of
            // 2500. That is within 10000 for a radius of 100.
            float closestX = this.tapX;
            if (this.tapX < (float) rect.left) {
                closestX = (float) rect.left;
            } else if (this.tapX > (float) rect.right) {
                closestX = (float) rect.right;
            }

            float closestY = this.tapY;
            if (this.tapY < (float) rect.top) {
                closestY = (float) rect.top;
            } else if (this.tapY > (float) rect.bottom) {
                closestY = (float) rect.bottom;
            }

            float deltaX = closestX - this.tapX;
            float deltaY = closestY - this.tapY;
            float distSquared = deltaX * deltaX + deltaY * deltaY;
            return distSquared <= (float) (this.tapRadius * this.tapRadius);
        }

        public final boolean hasClickable(View view) {
            return ViewUtils.isClickableView(view);
        }

        public final boolean isVisible(View view) {
            return view.getVisibility() == View.VISIBLE;
        }

        protected EventRecorder getEventRecorder() {
            return GestureProcessor.this.eventRecorder;
        }

        protected GestureProcessor.ClickState getCaptureState() {
            return GestureProcessor.this.getCaptureState();
        }

        protected Logger getLogger() {
            return GestureProcessor.logger;
        }

        protected WeakReference getFirstViewGroup() {
            // Null when the walk passed no trackable ViewGroup containing the tap.
            return this.firstViewGroup;
        }
    }

    /**
     * Holds the current candidate during one walk. Here depth counts setTarget calls since the
     * last take, not the depth of the view in the tree.
     */
    public static class ClickState {
        public View view;
        public Map details;
        public int depth = 0;

        public ClickState() {
        }

        public final Map buildDetails(String event, String viewSet, int depth, View view) {
            HashMap details = new HashMap();
            details.put("event", event);
            details.put("viewSet", viewSet);
            details.put("depth", depth);
            details.put("viewClass", view.getClass().getSimpleName());

            return details;
        }

        public void setTarget(String captureMethod, String viewType, View targetView) {
            this.view = targetView;
            // Each call overwrites the previous candidate. The pre-increment gives the first
            // stored target depth 1.
            this.details = this.buildDetails(captureMethod, viewType, ++this.depth, targetView);
        }

        public boolean isEmpty() {
            return this.view == null;
        }

        /**
         * Hands back the candidate and resets all three fields, so the next walk starts empty even
         * if it stores nothing.
         */
        public Pair takeResult() {
            View resultView = this.view;
            Map resultDetails = this.details;
            this.depth = 0;
            this.view = null;
            this.details = null;
            return new Pair(resultView, resultDetails);
        }
    }
}
