/*
 * Builds the ViewInfo description attached to touch, view and dialog events. process picks a
 * builder by event type; a null result discards the event, and a dialog without any text throws
 * InvalidDialogException. For touches and views, buildViewInfo refreshes the record's screen names
 * and pending items and walks from the hit view with a SelectorViewVisitor to get id, class-name
 * and text selectors. It then resolves the view's masking mode and decides whether the text is
 * shown, masked or marked sensitive. Dialogs are read with a DialogViewVisitor that takes a
 * DialogTitle as title and orders other texts by vertical screen position.
 */
package app.capture;

import android.app.Dialog;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

import agent.MaskingMode;
import app.agent.KeyValueSink;
import app.config.Config;
import app.event.EventRecord;
import app.event.EventTypes;
import app.events.ActionType;
import app.exception.InvalidDialogException;
import app.locale.CollectionUtils;
import app.locale.Filter;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.MaskingManager;
import app.monitor.ScreenPrivacyRules;
import app.monitor.ViewPropertyHelper;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;
import app.recording.EventRecorder;
import app.metrics.ScreenNameTracker;
import app.view.QueuedEvent;
import traversal.ViewTraverser;
import views.ViewInfo;
import views.ViewUtils;
import agent.transport.MetadataStore;
import masking.PathTracker;
import masking.SelectorSettings;
import masking.SensitiveViewFinder;

public class ViewInfoFeature extends EventProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(ViewInfoFeature.class);
    public static final String TAG = ViewInfoFeature.class.getSimpleName();
    public final ViewPropertyHelper viewHasher;
    public final ViewTraverser selectorTraverser;
    public final ViewTraverser dialogTraverser;
    /**
     * Used only by hashViewText; when the locator returns null, the text hash is null.
     */
    public final EventRecorder sensitiveDataHasher;
    public final KeyValueSink diagnostics;
    /**
     * Read once from metadata at construction; when true, every built ViewInfo is marked
     * sensitive-hardened.
     */
    public final boolean sensitiveDataHardeningAnalytics;
    public final ScreenNameTracker screenStateTracker;
    public final ViewStackManager viewStackManager;
    public final SensitiveViewFinder sensitiveViewFinder;
    /**
     * Makes extractDialogTexts run a second traversal from the record's target view when the input
     * view yields no dialog text.
     */
    public final boolean useViewRelativeSearch;
    /**
     * Lets getContentDescriptionOrFallback borrow a description from an ancestor when the view has
     * none.
     */
    public final boolean useContentDescriptionFallback;

    public ViewInfoFeature(ServiceLocator serviceLocator, ViewTraverser traverser,
                           ViewTraverser dialogTraverser,
                           SensitiveViewFinder sensitiveViewFinder,
                           boolean includeContentDescriptionFallbacks,
                           boolean viewRelativeSearch) {
        viewHasher = (ViewPropertyHelper) serviceLocator.getService(7);
        selectorTraverser = traverser;
        this.dialogTraverser = dialogTraverser;
        this.context = serviceLocator;
        sensitiveDataHasher = (EventRecorder) serviceLocator.getService(16);
        diagnostics = (KeyValueSink) serviceLocator.getService(32);
        sensitiveDataHardeningAnalytics = (Boolean) ((MetadataStore) serviceLocator.getService(3)).getMetadataOrDefault("sensitiveDataHardeningAnalytics", false);
        screenStateTracker = (ScreenNameTracker) serviceLocator.getService(28);
        viewStackManager = (ViewStackManager) serviceLocator.getService(2);
        this.sensitiveViewFinder = sensitiveViewFinder;
        useViewRelativeSearch = viewRelativeSearch;
        useContentDescriptionFallback = includeContentDescriptionFallbacks;
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Keeps the record in step with the tracker before masking decisions are made: when the screen
     * names differ, both the names and the screen rules derived from them are replaced. Pending
     * items are collected only when the record has none yet and is not completed, so repeated
     * calls for one record do not add them twice. The finder's cache is keyed with the hash of the
     * top element of the view stack.
     */
    public final void populateViewInfo(EventRecord record) {
        ScreenNameTracker.ScreenNamesState screenNamesState = screenStateTracker.getScreenNamesState();
        if (!record.getScreenNames().equals(screenNamesState)) {
            record.setScreenNames(screenNamesState);
            record.setScreenRules(viewHasher.getScreenRules(screenNamesState));
        }
        if (CollectionUtils.isNullOrEmpty(record.getPendingItems()) && !record.isCompleted()) {
            record.addPendingItems(CollectionUtils.mapNonNull(sensitiveViewFinder.collectCached(record.getScreenRules(), record.getInputView(), viewStackManager.isDialogLike(), viewStackManager.getTopElement().hashCode()), PainterSnapshotProcessor.plainMaskFilter));
        }
    }

    public boolean useContentDescriptionFallback() {
        return useContentDescriptionFallback;
    }

    @Override
    public ProcessResult process(EventRecord record, EventTypes.EventType eventType) throws InvalidDialogException {
        ViewInfo viewInfo;
        switch (eventType) {
            case Touch:
                viewInfo = buildTouchViewInfo(record);
                break;
            case View:
                viewInfo = buildViewViewInfo(record);
                break;
            case Dialog:
                viewInfo = buildDialogViewInfo(record);
                break;
            default:
                LOG.log('d', "ViewInfo should not be created for trigger methods %s", eventType);
                return ProcessResult.Processed;
        }

        if (viewInfo == null) {
            return ProcessResult.Discard;
        }
        record.setTargetViewInfo(viewInfo);
        Logger logger = getLogger();
        // The ViewInfo string is built only when debug logging is enabled, though it is written at
        // info level.
        if (logger.isDebugEnabled()) {
            logger.log('i', viewInfo.toString());
        }
        return ProcessResult.Processed;
    }

    /**
     * The same visitor serves both traversals, so lines found by the first remain. getTitle runs
     * before getMessage on purpose: resolving the title may move the top line out of the line map,
     * which changes what getMessage sees.
     */
    public final Pair extractDialogTexts(DialogViewVisitor visitor, EventRecord gestureRecord) {
        View targetView = gestureRecord.getInputView();
        dialogTraverser.traverse(targetView, visitor);
        String title = visitor.getTitle();
        String message = visitor.getMessage();
        if (useViewRelativeSearch && title == null && message == null) {
            targetView = gestureRecord.getTargetView();
            dialogTraverser.traverse(targetView, visitor);
            title = visitor.getTitle();
            message = visitor.getMessage();
        }
        return new Pair(title, message);
    }

    public final DialogViewVisitor newDialogVisitor(ScreenPrivacyRules inspector) {
        return new DialogViewVisitor(inspector);
    }

    /**
     * The ancestor search runs only when the view's own description is empty and the fallback is
     * switched on; otherwise the view's description, possibly empty, is returned.
     */
    public final CharSequence getContentDescriptionOrFallback(View view) {
        return TextUtils.isEmpty(view.getContentDescription()) && useContentDescriptionFallback() ? findAncestorContentDescription(view, 0) : view.getContentDescription();
    }

    /**
     * Walks up ViewGroup parents and returns the first non-empty description. At depth 3, the
     * fourth parent, it returns that parent's description even if empty, so at most four ancestors
     * are checked. A parent that is not a ViewGroup ends the search with null.
     */
    public final CharSequence findAncestorContentDescription(View view, int depth) {
        CharSequence contentDescription = null;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (!TextUtils.isEmpty(group.getContentDescription()) || depth >= 3) {
                contentDescription = group.getContentDescription();
            } else {
                contentDescription = findAncestorContentDescription(group, depth + 1);
            }
        }
        return contentDescription;
    }

    /**
     * Depth-first search for a readable label that never enters a subtree whose masking mode is
     * sensitive, returning null there. A view's own text or hint wins at once. Otherwise children
     * are tried in order, keeping the longest text, until a label of four or more characters stops
     * the loop, and children are searched only while depth is below 5. Example: children reading
     * OK then Cancel give OK first; Cancel then replaces it as longer and, at six characters, ends
     * the loop.
     */
    public final String findDescendantText(ScreenPrivacyRules inspector, View view, int depth) {
        MaskingMode maskingMode = inspector.resolveForView(view, null, false);
        if (!maskingMode.isSensitive()) {
            String label = getViewText(view);
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (depth < 5) {
                        String descendantText = findDescendantText(inspector, child, depth + 1);
                        if (TextUtils.isEmpty(label) || (!TextUtils.isEmpty(descendantText) && descendantText.length() > label.length())) {
                            label = descendantText;
                        }
                        if (!TextUtils.isEmpty(label) && label.length() >= 4) {
                            break;
                        }
                    }
                }
            }
            return label;
        }
        return null;
    }

    /**
     * Touches pass ignoreSensitivity true and views pass false. Returns null when there is no view
     * or when no masking mode can be resolved, which discards the event.
     */
    public ViewInfo buildViewInfo(View view, EventRecord extras, boolean ignoreSensitivity) {
        if (view == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }
        populateViewInfo(extras);
        ViewInfo.ViewInfoBuilder builder = ViewInfo.builder();
        CharSequence contentDescription = getContentDescriptionOrFallback(view);
        String resourceName = ViewUtils.getViewIdResourceName(view);
        // With ignoreSensitivity set, the visitor resets its id and text paths at the first text
        // view and keeps a separate full class-name path.
        SelectorViewVisitor selectorBuilderVisitor = new SelectorViewVisitor(ignoreSensitivity, extras.getScreenRules(), context);
        selectorTraverser.traverse(view, selectorBuilderVisitor);
        String selectorId = selectorBuilderVisitor.getIdSelector();
        String selectorClassName = selectorBuilderVisitor.getSelectorOrDefault();
        String selectorText = selectorBuilderVisitor.getTextSelector();
        boolean hasUnmaskedView = SelectorViewVisitor.hasUnmaskedView(selectorBuilderVisitor);

        // When that reset left no id selector, the walk is repeated with hardening off, so the id,
        // text and class-name results all come from unreset paths. The second visitor has no
        // class-name path, so getSelectorOrDefault then returns the id path.
        if (ignoreSensitivity && TextUtils.isEmpty(selectorId)) {
            selectorBuilderVisitor = new SelectorViewVisitor(false, extras.getScreenRules(), context);
            selectorTraverser.traverse(view, selectorBuilderVisitor);
            selectorId = selectorBuilderVisitor.getIdSelector();
            selectorClassName = selectorBuilderVisitor.getSelectorOrDefault();
            selectorText = selectorBuilderVisitor.getTextSelector();
            hasUnmaskedView = SelectorViewVisitor.hasUnmaskedView(selectorBuilderVisitor);
        }

        // The masking mode comes from the helper's view pair, looked up with the class-name
        // selector; a null pair and a null mode are treated alike.
        Pair<WeakReference<View>, MaskingMode> viewPair = viewHasher.resolveViewPair(view, extras.getScreenRules(), selectorClassName);
        MaskingMode maskingFlags = null;
        if (viewPair != null) {
            maskingFlags = viewPair.second;
        }

        if (maskingFlags == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        // Only for touches on sensitive views: the recorded start point is replaced according to
        // the mode's touch state, using the view held by the pair's weak reference.
        if (ignoreSensitivity && maskingFlags.isSensitive()) {
            applyTouchSensitivity((View) viewPair.first.get(), maskingFlags, extras);
        }

        // hidden when masked or listed among the pending items, unless unmasked inside an unmask container
        boolean isVisible = (!maskingFlags.isSensitive() && !ViewUtils.isMasked(view, extras.getPendingItems()))
                || (hasUnmaskedView && maskingFlags.isUnmask());
        // A sensitivity group takes precedence over plain masking below: the info is marked
        // sensitive with the group and never also marked masked.
        final boolean hasSensitiveData = maskingFlags.hasGroup();

        builder.setViewClass(view.getClass())
                .setContentDescription(contentDescription)
                .setHashCode(view.hashCode())
                .setTextHash(hashViewText(view))
                .setResourceName(resourceName).setIdSelector(selectorId)
                .setTextSelector(selectorText)
                .setIdentifier(ViewUtils.getIdentifier(view))
                .setSensitiveHardened(maskingFlags.isOmitAnalytics()
                        || sensitiveDataHardeningAnalytics);
        CharSequence snippet = null;
        CharSequence hint = null;
        if (view instanceof TextView) {
            getLogger().log('d', "View is a TextView");
            TextView textView = (TextView) view;
            snippet = textView.getText();
            hint = textView.getHint();
            int inputType = textView.getInputType();
            // password inputs are always hidden
            isVisible = isVisible
                    && InputType.TYPE_TEXT_VARIATION_PASSWORD != (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    && InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD != (inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    && (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD) != (inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
            builder.setText(snippet).setHint(hint);
        }
        // A failure to read progress is logged, and the info is built without it.
        if (view instanceof ProgressBar) {
            try {
                builder.setProgress(((ProgressBar) view).getProgress());
            } catch (Exception e) {
                LOG.logException('e', "Exception when trying to extract progress from progress bar %s", e, view);
            }
        }
        if (hasSensitiveData) {
            builder.markSensitive().setSensitiveDataType(maskingFlags.getGroup());
        } else if (!isVisible) {
            builder.markMasked();
        }
        if (view instanceof CompoundButton) {
            getLogger().log('d', "view is CompoundButton");
            builder.setChecked(((CompoundButton) view).isChecked());
        }

        // Text and hint are set only for TextViews, so for any ViewGroup both are empty and this
        // reduces to the ViewGroup check.
        if (TextUtils.isEmpty(hint) && TextUtils.isEmpty(snippet) && (view instanceof ViewGroup)) {
            builder.setDescendantText(findDescendantText(extras.getScreenRules(), view, 0));
        }

        return builder.build();
    }

    /**
     * A null view, including one whose weak reference was already cleared, or a null mode sets the
     * start point to (-2, -2). State NONE sets the record's invalid point, CENTER sets the view's
     * center, and any other state leaves the start point as it was.
     */
    public void applyTouchSensitivity(View view, MaskingMode visibility, EventRecord extras) {
        Point pt;

        if (visibility == null || view == null) {
            getLogger().log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", visibility,
                    view);
            extras.setStartPoint(new Point(-2, -2));
            return;
        }

        switch (visibility.getTouchState()) {
            case NONE:
                pt = EventRecord.INVALID_POINT;
                break;
            case CENTER:
                pt = ViewUtils.getCenter(view);
                break;
            default:
                return;
        }
        extras.setStartPoint(pt);
    }

    public final String hashViewText(View resolvedView) {
        return sensitiveDataHasher != null ? sensitiveDataHasher.hashText(resolvedView) : null;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Only Alert actions produce dialog info; others yield null and are discarded by process. When
     * neither title nor message is found, any text view under the input view, or else under the
     * target view, keeps the event, which is then built with null title and message. With no text
     * view at all, a DISCARD_EVENT diagnostic is stored and InvalidDialogException is thrown.
     */
    public final ViewInfo buildDialogViewInfo(EventRecord gestureRecord) throws InvalidDialogException {
        if (gestureRecord.getActionType() != ActionType.Alert) {
            return null;
        }
        populateViewInfo(gestureRecord);
        DialogViewVisitor entityVisitor = newDialogVisitor(gestureRecord.getScreenRules());
        View targetView = gestureRecord.getInputView();
        Pair entity = extractDialogTexts(entityVisitor, gestureRecord);
        ViewInfo.ViewInfoBuilder builder = ViewInfo.builder();
        String title = (String) entity.first;
        String message = (String) entity.second;
        if (message == null && title == null) {
            QueuedEvent.Collector collector = QueuedEvent.builder().withFilter(new Filter() {
                public boolean accept(View argument) {
                    return ViewUtils.isTextView(argument);
                }

                @Override
                public boolean apply(Object obj) {
                    return accept((View) obj);
                }
            });
            dialogTraverser.traverse(targetView, collector);
            if (!collector.hasMatches() && gestureRecord.getTargetView() != null) {
                dialogTraverser.traverse(gestureRecord.getTargetView(), collector);
            }
            if (!collector.hasMatches()) {
                if (diagnostics != null) {
                    diagnostics.put("DISCARD_EVENT", String.format("Discard dialog event [screen: %s] as dialog does not contain title or message", gestureRecord.getScreenNames()));
                }
                LOG.log('e', "Could not extract title or message for alert dialog, no unerlying ui components found");
                throw new InvalidDialogException("Dialog with no title or message");
            }
        }
        builder.setViewClass(Dialog.class)
                .setText(title)
                .setContentDescription(message);
        return builder.build();
    }

    /**
     * Text takes precedence over hint; returns null for views that are not TextViews or when both
     * are empty.
     */
    public final String getViewText(View view) {
        String text = null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (!TextUtils.isEmpty(t.getText())) {
                text = t.getText().toString();
            } else if (!TextUtils.isEmpty(t.getHint())) {
                text = t.getHint().toString();
            }
        }
        return text;
    }

    public final ViewInfo buildTouchViewInfo(EventRecord extras) {
        View touchedView = extras.getHitView();
        return touchedView == null ? null : buildViewInfo(touchedView, extras, true);
    }

    public final ViewInfo buildViewViewInfo(EventRecord extras) {
        return extras.getHitView() == null ? null : buildViewInfo(extras.getHitView(), extras, false);
    }

    /**
     * Collects dialog text during a traversal. A view of class DialogTitle gives the title, and
     * other visible, non-sensitive, non-button text views are stored by their vertical screen
     * position. State accumulates across traversals, and two lines at the same y coordinate keep
     * only the later one.
     */
    public static class DialogViewVisitor extends ViewTraverser.ViewVisitor {
        public final NavigableMap linesByPosition = new TreeMap();
        public final boolean sensitive;
        public final ScreenPrivacyRules viewInspector;
        public CharSequence title;
        public boolean hasHiddenText = false;

        public DialogViewVisitor(ScreenPrivacyRules inspector) {
            viewInspector = inspector;
            // Property or has-text rules make the visitor request dependent views from the
            // traverser.
            sensitive = inspector.isPropertyRules() || inspector.isHasTextRule();
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return null;
        }

        @Override
        public ViewTraverser.TraversalContext getTraversalContext() {
            ViewTraverser.TraversalContext.ContextBuilder builder = ViewTraverser.TraversalContext.ContextBuilder.create();
            if (sensitive) {
                builder.enableDependentViews();
            }
            return builder.build();
        }

        @Override
        public ViewTraverser.VisitResult visit(String path, String name, Object node) {
            return visitDialogView(path, name, (View) node);
        }

        public ViewTraverser.VisitResult visitDialogView(String selector, String key, View view) {
            boolean visible = view.getVisibility() == View.VISIBLE;
            boolean isButton = view instanceof Button;
            MaskingMode visibilityFlags = viewInspector.resolveRule(MaskingManager.describeView(view, selector, MaskingManager.defaultScreenFlags, true), view.getClass());
            // Invisible views, buttons and sensitive views are skipped together with their
            // children; only sensitive ones set hasHiddenText, which later yields a placeholder
            // title.
            if (!visibilityFlags.isSensitive() && visible && !isButton) {
                if (view instanceof TextView) {
                    TextView t = (TextView) view;
                    CharSequence msg = t.getText();
                    if (view.getClass().getSimpleName().equals("DialogTitle")) {
                        title = msg;
                    } else if (!TextUtils.isEmpty(msg)) {
                        int[] loc = new int[2];
                        view.getLocationOnScreen(loc);
                        linesByPosition.put(loc[1], msg);
                    }
                }
                return ViewTraverser.VisitResult.Continue;
            }
            getLogger().log('d', "DialogViewVisitor: skipping view %s", view);
            if (visibilityFlags.isSensitive()) {
                hasHiddenText = true;
            }
            return ViewTraverser.VisitResult.IgnoreChildren;
        }

        /**
         * Falls back to the topmost line as title when no DialogTitle was seen, removing it from
         * the map. Example: lines at y 100 reading Delete and at y 200 reading Are you sure give
         * Delete as title and leave one line, which getMessage then returns; with three lines, two
         * would remain and the message would be null.
         */
        public final void resolveText() {
            if (title == null && !linesByPosition.isEmpty()) {
                title = (CharSequence) linesByPosition.pollFirstEntry().getValue();
            }
            if (TextUtils.isEmpty(title) && hasHiddenText) {
                title = "*****";
            }
        }

        public String getMessage() {
            resolveText();
            if (linesByPosition.size() == 1) {
                return ((CharSequence) linesByPosition.firstEntry().getValue()).toString();
            }
            return null;
        }

        public String getTitle() {
            resolveText();
            return TextUtils.isEmpty(title) ? null : title.toString();
        }
    }

    /**
     * Builds selector paths from the views the traverser hands it: an id path and a text path
     * always, and a class-name path only when ignoreSensitivity is set.
     */
    public static class SelectorViewVisitor extends ViewTraverser.SelectorVisitor {
        public final boolean sensitiveHardeningEnabled;
        public final ScreenPrivacyRules viewInspector;
        public final PathTracker idSelector;
        public final PathTracker textSelector;
        public boolean hasUnmaskedView = false;
        public boolean hasSensitiveView = false;
        public PathTracker classNameSelector;

        public SelectorViewVisitor(boolean ignoreSensitivity, ScreenPrivacyRules maskingFlagsResolver, ServiceLocator serviceLocator) {
            sensitiveHardeningEnabled = ignoreSensitivity;
            viewInspector = maskingFlagsResolver;
            // The id and class-name paths use unlimited depth with the id and class_name
            // attributes; the text path takes its settings from the configuration service.
            idSelector = PathTracker.createAnchored(new SelectorSettings(Integer.MAX_VALUE, Arrays.asList(new String[]{"id", "class_name"})));
            if (ignoreSensitivity) {
                classNameSelector = PathTracker.createAnchored(new SelectorSettings(Integer.MAX_VALUE, Arrays.asList(new String[]{"id", "class_name"})));
            }
            textSelector = PathTracker.createAnchored(SelectorSettings.fromOptions((Config) serviceLocator.getService(11)));
        }

        public static boolean hasUnmaskedView(SelectorViewVisitor visitor) {
            return visitor.hasUnmaskedView;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            ViewParent parent = view.getParent();
            boolean isViewGroup = parent instanceof ViewGroup;
            // A view without a ViewGroup parent, or one that is its own parent, stops the
            // traversal without being added to any path.
            if (parent == null || !isViewGroup || view == parent) {
                getLogger().log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                return ViewTraverser.VisitResult.Stop;
            }
            boolean isEditTextOrTextView = ViewUtils.isTextView(view);
            // On the first text view met while hardening, the id and text paths restart from that
            // view, so nothing visited before it appears in them; the class-name path is not reset
            // and keeps every node.
            if (!hasSensitiveView && sensitiveHardeningEnabled && isEditTextOrTextView) {
                hasSensitiveView = true;
                idSelector.reset();
                textSelector.reset();
            }
            // Any visited view resolved as unmask sets the flag, which buildViewInfo uses to let
            // an unmask container override masking.
            if (viewInspector.resolveForView(view, null, false).isUnmask()) {
                hasUnmaskedView = true;
            }
            idSelector.pushNode(view);
            textSelector.pushNode(view);
            if (classNameSelector != null) {
                classNameSelector.pushNode(view);
            }
            return ViewTraverser.VisitResult.Continue;
        }

        /**
         * Prefers the class-name path when it exists, which is only for hardened visitors.
         */
        public String getSelectorOrDefault() {
            return (classNameSelector == null ? idSelector : classNameSelector).buildPath();
        }

        public String getIdSelector() {
            return idSelector.buildPath();
        }

        public String getTextSelector() {
            return textSelector.buildPath();
        }
    }
}
