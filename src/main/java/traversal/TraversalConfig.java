package traversal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import masking.PathNode;
import masking.PathTracker;
import masking.SelectorSettings;

/**
 * The shared traversers: top down for the view, gesture and text walks, bottom up for the
 * selector of one view.
 */
public final class TraversalConfig {

    /**
     * Built eagerly; neither traverser holds state, so one instance serves every caller.
     */
    private static final TraversalConfig INSTANCE = new TraversalConfig();

    private final ViewTraverser topDown = new TopDownTraverser();
    private final ViewTraverser bottomUp = new BottomUpTraverser();

    private TraversalConfig() {
    }

    public static TraversalConfig getInstance() {
        return INSTANCE;
    }

    /** Top down, root first, children in index order. */
    public ViewTraverser getViewTraverser() {
        return topDown;
    }

    /**
     * The same traverser as the view walk, so gestures see views in the same order.
     */
    public ViewTraverser getGestureTraverser() {
        return topDown;
    }

    /** Bottom up: the view, then each parent view. */
    public ViewTraverser getViewInfoTraverser() {
        return bottomUp;
    }

    static final class TopDownTraverser extends ViewTraverser {

        @Override
        public void traverse(View root, WalkStrategy strategy) {
            if (root == null) {
                return;
            }
            // A path tracker is built only when the visitor asks for selector paths; otherwise
            // paths stay empty.
            PathTracker tracker = null;
            if (strategy instanceof ViewVisitor) {
                ViewVisitor visitor = (ViewVisitor) strategy;
                if (visitor.getTraversalContext().hasDependentViews()) {
                    SelectorSettings settings = visitor.getSelectorSettings();
                    // Missing settings fall back to the defaults built from null options.
                    tracker = PathTracker.createAnchoredReversed(
                            settings != null ? settings : SelectorSettings.fromOptions(null));
                }
            }
            walk(root, strategy, tracker);
        }

        /** False once the visitor said Stop. */
        private boolean walk(View view, WalkStrategy strategy, PathTracker tracker) {
            String path = "";
            String name = view.getClass().getSimpleName();
            if (tracker != null) {
                // Pushed before the visit so the path includes this view; popped in finally even
                // when the visit throws or stops.
                tracker.pushNode(view);
                PathNode node = (PathNode) tracker.pathStack.peek();
                name = node.getAnchor();
                path = tracker.buildPath();
            }
            try {
                VisitResult result = strategy.visit(path, name, view);
                if (result == VisitResult.Stop) {
                    return false;
                }
                // IgnoreChildren visits this view but skips its subtree; the walk goes on with its
                // siblings.
                if (result == VisitResult.Continue && view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        // Null children are skipped; a Stop anywhere below ends the whole walk,
                        // not just this branch.
                        if (child != null && !walk(child, strategy, tracker)) {
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                if (tracker != null) {
                    tracker.popNode();
                }
            }
        }
    }

    static final class BottomUpTraverser extends ViewTraverser {

        @Override
        public void traverse(View start, WalkStrategy strategy) {
            View view = start;
            while (view != null) {
                if (strategy.visit("", view.getClass().getSimpleName(), view) == VisitResult.Stop) {
                    return;
                }
                ViewParent parent = view.getParent();
                // The walk ends at the first parent that is not a View, such as the view root;
                // paths are always empty here.
                view = parent instanceof View ? (View) parent : null;
            }
        }
    }
}
