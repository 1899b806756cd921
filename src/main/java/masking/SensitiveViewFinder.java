package masking;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.agent.AppContextHolder;
import agent.ConfigFactory;
import agent.MaskingMode;

import app.agent.KeyValueSink;

import app.locale.CollectionUtils;
import app.locale.JsonUtils;

import app.monitor.MaskViewProperty;
import app.monitor.ScreenPrivacyRules;
import app.monitor.ViewPropertyHelper;

import traversal.ViewTraverser;
import traversal.ViewTraverser.TraversalContext;
import traversal.ViewTraverser.ViewVisitor;
import traversal.ViewTraverser.VisitResult;

import logging.Logger;
import logging.LoggerFactory;

import app.device.DeviceInfoProvider;

import views.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Crawls a view tree and collects views that should be masked.
 * This finder is responsible for identifying sensitive UI elements in a view hierarchy
 * based on masking rules and other criteria like view type, visual properties etc.
 */
public class SensitiveViewFinder {

    public static final Logger logger = LoggerFactory.getLogger(SensitiveViewFinder.class);

    // Screen metrics for calculating view sizes.
    public static int screenArea = -1;

    public final ViewTraverser walker;   // Traverses the view hierarchy
    public final ViewPropertyHelper rules;         // Masking rules
    public final Map cache;        // Cache for storing previous traversal results
    public final KeyValueSink debugLog; // Log for debugging purposes

    /**
     * Initializes the SensitiveViewFinder with required dependencies and screen metrics.
     *
     * @param walker Traverser for navigating the view hierarchy
     * @param rules Masking rules to identify sensitive views
     * @param cache Cache for storing overlapping views information
     * @param debugLog Log for debugging purposes
     */
    public SensitiveViewFinder(ViewTraverser walker, ViewPropertyHelper rules, Map cache, KeyValueSink debugLog) {
        this.walker = walker;
        this.rules = rules;
        this.cache = cache;
        this.debugLog = debugLog;
        // Calculate and store the screen area for calculations abbout visual presence of views.
        DisplayMetrics displayMetrics = DeviceInfoProvider.getDisplayMetrics(AppContextHolder.getContext());
        if (displayMetrics != null) {
            // Left at -1 when display metrics are unavailable; shouldCheckOverlap then disables
            // overlap detection. Because the field is static, the last constructed finder sets it
            // for every collector.
            screenArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
        }
    }

    // Collects views matching the masking rules with a SensitiveViewCollector.
    public final Collection collectSensitive(View root, boolean floatingWindow, ScreenPrivacyRules request) {
        SensitiveViewCollector sensitiveViewCollector = new SensitiveViewCollector(rules, request, floatingWindow);
        walker.traverse(root, sensitiveViewCollector);
        Set collectedViews = sensitiveViewCollector.getResults();
        // Results are read before release, which only clears the mode map, so the returned set
        // stays usable afterwards.
        sensitiveViewCollector.release();
        return collectedViews;
    }

    /**
     * Collects the views recorded with a full mask mode within the root view after traversing the hierarchy.
     * Uses a fresh map for the traversal's pending views.
     *
     * @param rootView Root view to process
     * @param floatingWindow Whether the root is a floating window, whose nodes take their whole screen rect
     * @return Collection of ViewNodes recorded with a full mask mode
     */
    public Collection collectWithOverlap(ScreenPrivacyRules request, View rootView, boolean floatingWindow) {
        // A fresh map means no views carry over between calls; only the full mask subset is
        // returned, copied into a new set.
        OverlapAwareCollector collector = new OverlapAwareCollector(rules,  request,
                new HashMap(), floatingWindow, debugLog);
        walker.traverse(rootView, collector);
        HashSet opaqueViews = new HashSet(OverlapAwareCollector.collectOpaque(collector));
        collector.release();
        return opaqueViews;
    }

    /**
     * Caches the results of the collection for future reference.
     * Uses existing cached results if available before performing new collection.
     *
     * @param rootView Root view to process
     * @param floatingWindow Whether the root is a floating window, whose nodes take their whole screen rect
     * @param cacheKey Unique key for caching results
     * @return Collection of ViewNodes containing sensitive content
     */
    public Collection collectCached(ScreenPrivacyRules request, View rootView, boolean floatingWindow, int cacheKey) {
        // Creates the per-key pending map on first use, so later calls with the same key reuse the
        // views recorded by earlier traversals.
        if (!cache.containsKey(cacheKey)) {
            cache.put(cacheKey, new HashMap());
        }
        OverlapAwareCollector collector = new OverlapAwareCollector(rules,  request,
                (Map) cache.get(cacheKey), floatingWindow, debugLog);
        walker.traverse(rootView, collector);
        Set resultViews = OverlapAwareCollector.collectResults(collector);
        collector.release();
        return resultViews;
    }

    /**
     * Collects fresh view data without using cache.
     *
     * @param rootView Root view to process
     * @param floatingWindow Whether the root is a floating window, whose nodes take their whole screen rect
     * @return Collection of ViewNodes with current screen content
     */
    public Collection collectFresh(ScreenPrivacyRules request, View rootView, boolean floatingWindow) {
        // Passing no pending map skips cache seeding in the collector, so only views found in this
        // traversal are returned.
        Collection views = new HashSet();
        OverlapAwareCollector collector = new OverlapAwareCollector(rules,  request,
                null, floatingWindow, debugLog);
        walker.traverse(rootView, collector);
        views.addAll(OverlapAwareCollector.collectResults(collector));
        collector.release();
        return views;
    }

    /**
     * Collects sensitive views using the collectSensitive method.
     *
     * @param rootView Root view to process
     * @param floatingWindow Whether the root is a floating window, whose nodes take their whole screen rect
     * @return Collection of ViewNodes containing sensitive content
     */
    public Collection collectDefault(ScreenPrivacyRules request, View rootView, boolean floatingWindow) {
        return collectSensitive(rootView, floatingWindow, request);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static int getScreenArea() {
        return screenArea;
    }

    /**
     * Specialized ViewVisitor implementation.
     * Collects views that match masking rules.
     */
    public static class SensitiveViewCollector extends ViewVisitor {

        public final ScreenPrivacyRules request;                 // Request modifiers for masking
        public final ViewPropertyHelper rules;                  // Masking rules
        public final Set results;                   // Set of collected views
        public final boolean floatingWindow;       // Whether the root is a floating window
        public final TraversalContext context;     // Traversal context
        public final MaskViewProperty attributes;          // Cached view properties
        public static final MaskingMode defaultMode =
                ConfigFactory.withFlag(false).build();

        public Map viewModes;            // Maps views to their masking modes

        public SensitiveViewCollector(ViewPropertyHelper rules, ScreenPrivacyRules request, boolean floatingWindow) {
            this.request = request;
            this.rules = rules;
            // Synchronized because the results set is handed out to callers after the traversal
            // ends.
            this.results = Collections.synchronizedSet(new HashSet());
            this.floatingWindow = floatingWindow;
            this.viewModes = new HashMap();
            attributes = new MaskViewProperty();
            TraversalContext.ContextBuilder traversal = TraversalContext.ContextBuilder.create();
            // Enable dependent views only if we have text or property rules
            if (request.isHasTextRule() || request.isPropertyRules()) {
                traversal.enableDependentViews();
            }
            context = traversal.build();
        }

        @Override
        public TraversalNode getNode() {
            return null;
        }

        @Override
        public TraversalContext getTraversalContext() {
            return context;
        }

        @Override
        public VisitResult visit(String path, String identity, Object currentView) {
            return visitView(path, identity, (View) currentView);
        }

        public VisitResult visitView(String path, String identifier, View currentView) {
            // Log the current view being examined
            getLogger().log('d', "view=%s", ViewUtils.describeView(currentView));

            // Invisible or fully transparent views are skipped together with their whole subtree.
            if (currentView == null || currentView.getVisibility() != View.VISIBLE || currentView.getAlpha() == 0) {
                return VisitResult.IgnoreChildren;
            }

            // With no request nothing is resolved or recorded, but the traversal still descends.
            if (request != null) {
                MaskingMode mode;
                try {
                    // Populate cached view properties.
                    attributes.setHash(currentView.hashCode());
                    attributes.setAccessibilityLabel(currentView.getContentDescription());
                    attributes.setViewId(ViewUtils.getViewId(currentView));
                    attributes.setSelector(path);
                    attributes.setClassName(currentView.getClass().getSimpleName());

                    // Add tooltip text for API 26+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        attributes.setTitle(ViewUtils.toStringOrNull(currentView.getTooltipText()));
                    }

                    if (currentView.getBackground() instanceof BitmapDrawable) {
                        attributes.addTag("hasBackgroundBitmapDrawable");
                    }

                    // Handle TextView specific properties, excluding EditText for text content.
                    if (currentView instanceof TextView) {
                        TextView textView = (TextView) currentView;
                        attributes.setHint(ViewUtils.toStringOrNull(textView.getHint()));
                        if (!(currentView instanceof EditText)) {
                            // EditText content is never copied into the properties, so user input
                            // cannot be matched by text rules; the hint and input type still are.
                            attributes.setText(ViewUtils.toStringOrNull(textView.getText()));
                        }
                        attributes.setViewIdResourceName(ViewUtils.inputTypeName(textView.getInputType()));
                    }

                    // Resolve the view's mode.
                    mode = request.resolveRule(attributes, currentView.getClass());
                } finally {
                    // The properties object is shared across visits, so it is cleared even when
                    // rule resolution throws.
                    attributes.reset();
                }

                // Unmasked is recorded and stored before the inheritance step, so a child can
                // inherit an explicit unmask.
                if (mode.isUnmask()) { // Always record views explicitly unmasked.
                    addResult(currentView, mode);
                    viewModes.put(currentView, mode);
                    return VisitResult.Continue;
                }

                if (!mode.hasGroup()) {
                    // No specific rule matched, so inherit from parent.
                    View parent = ViewUtils.getParentView(currentView);
                    // Only views recorded earlier have an entry, so inheritance works only because
                    // parents are visited before their children.
                    mode = (parent != null) ? (MaskingMode) viewModes.get(parent) : null;
                    if (mode == null) {
                        // The default mode comes from the flag false and is recorded only if it is
                        // unmasked or full mask.
                        mode = defaultMode; // Default to not masking if no parent info.
                    }
                }

                // Record and cache views that are unmasked or fully masked.
                if (mode.isUnmask() || mode.hasGroup()) {
                    addResult(currentView, mode);
                    viewModes.put(currentView, mode);
                }
            }
            return VisitResult.Continue;
        }

        /**
         * Adds a view to the results collection with the specified masking mode.
         * Creates a ViewNode with the floating-window flag and rules configuration.
         *
         * @param view The view to add to results
         * @param mode The masking mode to apply to the view
         */
        public final void addResult(View view, MaskingMode mode) {
            results.add(ViewNode.create(view, mode, floatingWindow, rules.isVisibleBoundsFallback()));
        }

        public Set getResults() {
            return this.results;
        }

        /**
         * Cleans up resources used by the collector.
         */
        public void release() {
            this.viewModes.clear();
            this.viewModes = null;
        }
    }

    /**
     * Specialized ViewVisitor that, like SensitiveViewCollector, collects views matching
     * masking rules and additionally handles overlapping views.
     */
    public static class OverlapAwareCollector extends ViewVisitor {

        public final ScreenPrivacyRules request;                   // Request-specific modifiers
        public final ViewPropertyHelper rules;                  // Masking rules
        public final Set results;                   // Set of potentially visible sensitive views
        public final Set opaqueResults;             // Set of views recorded with a full mask mode
        public final Map pendingViews; // Maintains the list of pending views which have already been processed
        public final boolean floatingWindow;        // Whether the root is a floating window
        public final double minRatio;               // Minimum size ratio for sensitiveness
        public final TraversalContext context;      // Traversal context
        public final MaskViewProperty attributes;           // Cached view properties
        public final boolean matchesType;           // Whether overlap checks are enabled
        public final KeyValueSink debugLog;         // Debug logger

        public Map viewModes;
        public static final MaskingMode defaultMode =
                ConfigFactory.withFlag(false).build();


        public OverlapAwareCollector(ViewPropertyHelper rules, ScreenPrivacyRules request,
                              Map cachedViews, boolean floatingWindow, KeyValueSink debugLog) {
            this.debugLog = debugLog;
            this.viewModes = new HashMap();
            this.request = request;
            this.rules = rules;
            this.results = Collections.synchronizedSet(new HashSet());
            this.opaqueResults = Collections.synchronizedSet(new HashSet());
            // May be null; every use of pendingViews is guarded for that case.
            this.pendingViews = cachedViews;
            this.floatingWindow = floatingWindow;
            attributes = new MaskViewProperty();
            matchesType = request.isResolveOverMasking();
            minRatio = request.getReduceOverMaskingRatio();

            TraversalContext.ContextBuilder travelContextBuilder = TraversalContext.ContextBuilder.create();

            if (request.isHasTextRule() || request.isPropertyRules()) {
                // Enable dependent views only if we have text or property rules
                travelContextBuilder.enableDependentViews();
            }

            // Seeds results with still-live, on-screen views from earlier traversals so that
            // overlap checks can remove those hidden by views met in this pass.
            Collection cachedResults = buildFromCache(floatingWindow);
            if (!cachedResults.isEmpty()) {
                this.results.addAll(cachedResults);
            }
            context = travelContextBuilder.build();
        }

        public final boolean shouldCheckOverlap() {
            // Only perform overlap detection when enabled, screen area is known and views were already collected
            return matchesType && getScreenArea() != -1 && !results.isEmpty();
        }

        public final MaskingMode textStateMode(View target) {
            MaskingMode mode;
            TextView textView = (TextView) target;
            // Cache text properties
            attributes.setHint(ViewUtils.toStringOrNull(textView.getHint()));
            // Extract text only for non-EditText views
            if (!(target instanceof EditText)) {
                attributes.setText(ViewUtils.toStringOrNull(textView.getText()));
            }
            // Input type captured for all TextView instances
            attributes.setViewIdResourceName(ViewUtils.inputTypeName(textView.getInputType()));
            mode = request.resolveRule(attributes, target.getClass());
            return mode;
        }

        public final MaskingMode viewPagerMode(View target) {
            MaskingMode mode;
            mode = request.resolveRule(attributes, target.getClass());
            // An unsettled ViewPager with no explicit rule is masked through a mode built with the
            // flag true, since its content may be between pages.
            if (mode.isUnmask() || mode.isSensitive() ||
                ViewUtils.isViewPagerSettled(target)) {
                return mode;
            }
            debugLog.put("ViewPager", "Masking ViewPager, due to custom transformer in transition state");
            return ConfigFactory.withFlag(true).build();
        }

        public final boolean hasValidImage(View view) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                Drawable d = imageView.getDrawable();
                if (isOpaqueDrawable(d)) {
                    d.getBounds();
                    int width = d.getIntrinsicWidth();
                    int height = d.getIntrinsicHeight();
                    boolean isValidRatio;
                    // Both intrinsic sizes -1 means the drawable has no fixed size, which counts
                    // as valid. A single -1 goes to the ratio test, where a negative area fails.
                    if ((width == -1 && height == -1) || isLargeEnough(width, height)) {
                        isValidRatio = true;
                    } else {
                        isValidRatio = false;
                    }
                    if (!isValidRatio) {
                        getLogger().log('d', "Current ImageView: %s contains resource smaller than valid ratio ", ViewUtils.describeView(view));
                    }
                    return isValidRatio;
                }
            }
            return false;
        }

        public final boolean isOpaqueDrawable(Drawable d) {
            if (d == null) {
                getLogger().log('d', "current Drawable is NULL ");
                return false;
            }
            // Only the drawable's overall alpha is checked; pixel transparency inside the image is
            // not.
            return d.getAlpha() == 255; // Opaque drawable should return 255 as alpha value
        }

        public final boolean hasOpaqueBackground(View target) {
            Drawable d = target.getBackground();
            boolean valid = isOpaqueDrawable(d);
            if (!valid) {
                getLogger().log('d', "current view view=%s background is transparent or not set!", ViewUtils.describeView(target));
            }
            return valid;
        }

        public final boolean isLargeEnough(int width, int height) {
            // Example: a 540x960 view on a 1080x1920 screen gives 518400 / 2073600 = 0.25, which
            // passes when minRatio is 0.25 or less.
            float ratio = (width * height) / (float) getScreenArea();
            return (double) ratio >= minRatio;
        }

        // Checks if a view is sensitive enough to warrant overlap detection
        public final boolean isSensitiveCandidate(View currentView, Rect bounds) {
            // The view must be large, have alpha exactly 1, and have an opaque background or a
            // large opaque image before it can hide others.
            return isLargeEnough(bounds.width(), bounds.height())
                && currentView.getAlpha() == 1.0f && (hasOpaqueBackground(currentView) || hasValidImage(currentView));
        }

        @Override
        public TraversalNode getNode() {
            return null;
        }

        @Override
        public TraversalContext getTraversalContext() {
            return context;
        }

        @Override
        public VisitResult visit(String path, String name, Object view) {
            return visitView(path, name, (View) view);
        }


        public VisitResult visitView(String path, String name, View currentView) {
            // Log the current view being examined.
            getLogger().log('d', "view=%s", ViewUtils.describeView(currentView));

            if (currentView == null || currentView.getVisibility() != View.VISIBLE
                    || currentView.getAlpha() == 0) {
                return VisitResult.IgnoreChildren;
            }

            // Runs before this view's own rule, so it removes only results recorded by earlier
            // views and cached entries.
            if (shouldCheckOverlap()) {
                checkOverlap(currentView);
            }

            if (request == null) {
                return VisitResult.Continue;
            }

            // Null until a special case sets it; the TextView branch runs after the ViewPager
            // branch and overrides it.
            MaskingMode mode = null;

            try {
                // Populate cached view properties.
                Object tag = currentView.getTag();
                attributes.setHash(currentView.hashCode());
                attributes.setAccessibilityLabel(currentView.getContentDescription());
                attributes.setViewId(ViewUtils.getViewId(currentView));
                attributes.setSelector(path);
                attributes.setClassName(currentView.getClass().getSimpleName());
                attributes.setTag((tag != null) ? tag.toString() : null);

                if (currentView.getBackground() instanceof BitmapDrawable) {
                    attributes.addTag("hasBackgroundBitmapDrawable");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    attributes.setTitle(ViewUtils.toStringOrNull(currentView.getTooltipText()));
                }
                // Apply specific logic for ViewPager and TextView
                if (ViewUtils.isViewPager(currentView)) {
                    mode = viewPagerMode(currentView);
                }

                if (currentView instanceof TextView) {
                    mode = textStateMode(currentView);
                }

                // Fallback to the standard rule resolution if specific logic didn't apply or didn't result in a mode.
                if (mode == null) {
                    mode = request.resolveRule(attributes, currentView.getClass());
                }

                // Handle mode-specific pruning logic.
                if (mode.isUnmask()) {
                    // Unmasked skips the whole subtree and records nothing, unlike
                    // SensitiveViewCollector.
                    return VisitResult.IgnoreChildren; // Unmasked views end the branch.
                } else if (!mode.isSensitive()) {
                    // No specific rule matched, so inherit from parent.
                    View parent = ViewUtils.getParentView(currentView);
                    mode = (parent != null) ? (MaskingMode) viewModes.get(parent) : null;
                    if (mode == null) {
                        mode = defaultMode; // No parent info, so use default.
                    }
                } else if (mode.isSensitiveByDefault()) {
                    // If mode depends on parent, try to inherit.
                    View parent = ViewUtils.getParentView(currentView);
                    MaskingMode parentMode = (parent != null) ? (MaskingMode) viewModes.get(parent) : null;
                    if (parentMode != null) {
                        mode = parentMode;
                    }
                }

                // Final masking decision.
                if (mode.isSensitive()) {
                    boolean shouldRecurse = mode.hasGroup();

                    // For views marked to be recursively masked, only record them if they have text and are eligible.
                    if (!shouldRecurse || (!TextUtils.isEmpty(ViewUtils.getTextContent(currentView)) && ViewNode.isTextEligible(mode, currentView))) {
                        recordView(currentView, mode);
                    }

                    // Cache the final mode for this view, so children can inherit it.
                    viewModes.put(currentView, mode);

                    // If the rule applies to subviews, continue into children. Otherwise, stop.
                    return shouldRecurse ? VisitResult.Continue : VisitResult.IgnoreChildren;
                } else if (pendingViews != null) {
                    // A view that no longer masks is dropped from the pending map so it is not
                    // seeded into later traversals.
                    pendingViews.remove(currentView.hashCode());
                }

                return VisitResult.Continue;
            } finally {
                attributes.reset();
            }
        }


        /**
         * Adds a view to the general results, to the full mask results when its mode is a full mask,
         * and to the pending views when present.
         *
         * @param view The view to add
         * @param mode The masking mode to apply
         */
        public final void recordView(View view, MaskingMode mode) {
            // Always add to the main results set.
            results.add(ViewNode.create(view, mode, floatingWindow, rules.isVisibleBoundsFallback()));
            // If the view is to be fully masked, also add it to the opaque results set.
            if (mode.hasGroup()) {
                // A separate node instance is created, so the two sets hold distinct objects for
                // the same view.
                opaqueResults.add(ViewNode.create(view, mode, floatingWindow, rules.isVisibleBoundsFallback()));
            }

            // Maintain a list of views that have already been processed to prevent re-cataloging them.
            if (pendingViews != null) {
                // Keyed by hashCode and held weakly, so the pending map never keeps a detached
                // view alive; a hash collision overwrites the earlier entry.
                pendingViews.put(view.hashCode(), new Pair<>(new WeakReference<>(view), mode));
            }
        }

        /**
         * Builds a collection of ViewNodes from the cached views requiring processing.
         * Entries whose view is gone are removed from the cache.
         *
         * @param floatingWindow Whether the root is a floating window, whose nodes take their whole screen rect
         * @return Collection of ViewNodes for processing
         */
        public final Collection buildFromCache(boolean floatingWindow) {
            if (pendingViews == null) {
                return new HashSet();
            }
            Iterator hashes = pendingViews.entrySet().iterator();
            Collection nodes = new HashSet();
            while (hashes.hasNext()) {
                Map.Entry entry = (Map.Entry) hashes.next();
                View item = (View) ((WeakReference) ((Pair) entry.getValue()).first).get();
                if (item != null) {
                    // Live but off-screen entries are kept in the map, only left out of this pass.
                    if (ViewUtils.isVisibleOnScreen(item)) {
                        nodes.add(ViewNode.create(item, (MaskingMode) ((Pair) entry.getValue()).second, floatingWindow, rules.isVisibleBoundsFallback()));
                    }
                } else {
                    // Entries whose view was garbage collected are removed during iteration.
                    hashes.remove();
                }
            }

            return nodes;
        }

        /**
         * Collects result views that are contained within the given region and adds their bounds to the target collection.
         * Removes collected views from the results and cache to avoid duplication.
         *
         * @param rect   The bounding region
         * @param target Collection to add contained bounds to
         */
        public final void collectContained(Rect rect, Collection target) {
            Iterator resultIterator = results.iterator();
            while (resultIterator.hasNext()) {
                ViewNode node = (ViewNode) resultIterator.next();
                Rect viewBounds = node.getBounds();

                // If a view's bounds are fully contained within the checked view, it is considered occluded.
                if (rect.contains(viewBounds)) {
                    target.add(viewBounds);
                    // Remove the now-occluded view so it isn't processed further.
                    if (pendingViews != null) {
                        pendingViews.remove(node.getHash());
                    }
                    // Uses the iterator's remove, which avoids a concurrent modification failure
                    // while iterating.
                    resultIterator.remove();
                }
            }
        }

        /**
         * Collects remaining cached views that are contained within the given region and adds their bounds to the target collection.
         * Removes collected views from the cache to avoid duplication.
         *
         * @param rect   The bounding region
         * @param target Collection to add contained bounds to
         */
        public final void collectRemaining(Rect rect, Collection target) {
            if (CollectionUtils.isMapNullOrEmpty(pendingViews)) {
                return;
            }

            Iterator entryIterator = pendingViews.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                // only entries whose view is still alive
                if (((Pair)entry.getValue()).first != null && ((WeakReference)((Pair)entry.getValue()).first).get() != null) {
                    Rect bounds = ViewUtils.getScreenRect((View)((WeakReference)((Pair)entry.getValue()).first).get());
                    if (rect.contains(bounds)) {
                        target.add(bounds);
                        // Entries inside the region are removed, so later traversals with this map
                        // do not restore them.
                        entryIterator.remove();
                    }
                }
            }
        }

        /**
         * Identifies and handles overlapping views for a given view.
         *
         * @param rootView The view to check for overlaps
         */
        public final void checkOverlap(View rootView) {
            // Get bounds of current view
            Rect bounds = ViewUtils.getScreenRect(rootView);
            // if view is not opaque or too small, we don't need to check for overlap
            if (!isSensitiveCandidate(rootView, bounds)) {
                return;
            }
            ArrayList piledDebugList = new ArrayList<>();
            collectContained(bounds, piledDebugList);
            collectRemaining(bounds, piledDebugList);
            // Store the overlapped rectangles for monitoring
            debugLog.put("overlapped_sensitive_rects", JsonUtils.rectsToJsonArray(piledDebugList));
        }

        /**
         * Returns the set of results recorded with a full mask mode.
         *
         * @return Collection of full mask ViewNode results.
         */
        public final Collection getOpaqueResults() {
            return opaqueResults;
        }

        public final Set getResults() {
            return this.results;
        }

        /**
         * Cleans up resources used by the collector.
         */
        public void release() {
            this.viewModes.clear();
            this.viewModes = null;
        }

        public static Collection collectOpaque(OverlapAwareCollector collector) {
            return collector.getOpaqueResults();
        }

        public static Set collectResults(OverlapAwareCollector collector) {
            return collector.getResults();
        }

    }
}
