/*
 * Visitor for a view-tree walk that collects visible, on-screen clickable views as ClickableView
 * entries with path, name and clipped screen bounds. Views that the privacy rules mark to omit
 * analytics are neither collected nor checked as pickers. Entries are dropped again when a later
 * fully opaque view's bounds cover them. After a DatePicker or TimePicker, views whose path
 * contains the picker's path are collected even if they are not clickable. The collected list and
 * the picker fields are never reset.
 */
package masking;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Collection;

import agent.MaskingMode;
import app.event.ClickableView;
import app.monitor.MaskingManager;
import app.monitor.ScreenPrivacyRules;
import app.monitor.ViewPropertyHelper;
import traversal.ViewTraverser;
import views.ViewUtils;

public class ViewTreeSelector extends ViewTraverser.ViewVisitor {
    /**
     * Full-screen rectangle taken from the display metrics once, at construction.
     */
    public final Rect visibleArea;
    public final SelectorSettings selectorSettings;
    public boolean pickerFound = false;
    /**
     * Consulted only after pickerFound is true, so its initial text never takes part in a match.
     */
    public String pickerLabel = "selectorNotSet";
    public Collection<ClickableView> collected = new ArrayList();
    public final ViewPropertyHelper viewPropertyHelper;
    public final ScreenPrivacyRules pathFilter;
    public final ViewTraverser.TraversalContext traversalContext;

    public ViewTreeSelector(ViewPropertyHelper viewPropertyHelper, DisplayMetrics displayMetrics, SelectorSettings selectorSettings, ScreenPrivacyRules screenPrivacyRules) {
        this.visibleArea = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        this.viewPropertyHelper = viewPropertyHelper;
        this.selectorSettings = selectorSettings;
        this.pathFilter = screenPrivacyRules;
        // Built once with dependent views enabled and returned by every getTraversalContext call.
        this.traversalContext = ViewTraverser.TraversalContext.ContextBuilder.create().enableDependentViews().build();
    }

    public final boolean isPicker(View view) {
        return (view instanceof DatePicker) || (view instanceof TimePicker);
    }

    public final void removeCovered(View view, Rect rect) {
        // Only a view with alpha exactly 1.0 hides earlier entries.
        if (view.getAlpha() != 1.0f || this.collected.isEmpty()) {
            return;
        }
        ArrayList<ClickableView> arrayList = new ArrayList<>();
        for (ClickableView clickableView : this.collected) {
            // Only entries lying wholly inside rect are removed; partial overlaps stay. Removal is
            // done through a second list so the collection is not changed while it is iterated.
            if (rect.contains(clickableView.getRect())) {
                arrayList.add(clickableView);
            }
        }
        this.collected.removeAll(arrayList);
    }

    @Override
    public SelectorSettings getSelectorSettings() {
        return this.selectorSettings;
    }

    public Collection<ClickableView> getCollected() {
        return this.collected;
    }

    @Override
    public ViewTraverser.TraversalContext getTraversalContext() {
        return this.traversalContext;
    }

    @Override
    public ViewTraverser.VisitResult visit(String path, String name, Object node) {
        return visitView(path, name, (View) node);
    }

    public ViewTraverser.VisitResult visitView(String path, String name, View view) {
        // Hidden subtrees are skipped entirely.
        if (view.getVisibility() != View.VISIBLE) {
            return ViewTraverser.VisitResult.IgnoreChildren;
        }
        // bounds is used unclipped for the cover check, then intersect clips it in place before it
        // is stored.
        Rect bounds = ViewUtils.getScreenRect(view);
        removeCovered(view, bounds);
        Pair resolveViewPair = this.viewPropertyHelper.resolveViewPair(view, this.pathFilter, path);
        if (!MaskingManager.hasValue(resolveViewPair) || !((MaskingMode) resolveViewPair.second).isOmitAnalytics()) {
            if ((this.pickerFound && path.contains(this.pickerLabel)) || ViewUtils.isClickableView(view)) {
                // Rect.intersect both tests and clips: an off-screen view is skipped, and a partly
                // visible one is stored with its bounds cut to the screen.
                if (bounds.intersect(this.visibleArea)) {
                    this.collected.add(new ClickableView(path, name, bounds));
                }
            }
            // Picker detection runs after collection, so a picker is collected only if it is
            // clickable or lies under an earlier picker's path. Only the latest picker's path is
            // kept.
            if (isPicker(view)) {
                this.pickerFound = true;
                this.pickerLabel = path;
            }
        }
        return ViewTraverser.VisitResult.Continue;
    }
}
