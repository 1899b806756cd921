package traversal;

import android.view.View;

import java.util.List;
import java.util.Map;

import masking.SelectorSettings;

/**
 * Walks a view tree (or a plugin's element map) and hands each node to a visitor, which steers the
 * walk through its {@link VisitResult}.
 */
public abstract class ViewTraverser {

    /** Walks the views from root, as the traverser's direction gives. */
    public abstract void traverse(View root, WalkStrategy strategy);

    /**
     * Walks a plugin element map depth first: each element goes to the visitor with its type and
     * x, y, width and height (0 when absent); its children are the maps under "z".
     */
    public void traverse(Map<String, Object> element, Visitor visitor) {
        walkElement(element, visitor);
    }

    private boolean walkElement(Map<String, Object> element, Visitor visitor) {
        // Pre-order: the element is visited before any of its children.
        VisitResult result = visitor.visit((String) element.get("type"), number(element, "x"), number(element, "y"),
                number(element, "w"), number(element, "h"), element);
        if (result == VisitResult.Stop) {
            return false;
        }
        Object children = element.get("z");
        // Children are walked only for Continue and only when "z" holds a list; items that are not
        // maps are skipped.
        if (result == VisitResult.Continue && children instanceof List) {
            for (Object child : (List) children) {
                // A Stop from any descendant ends the whole walk.
                if (child instanceof Map && !walkElement((Map<String, Object>) child, visitor)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double number(Map<String, Object> element, String key) {
        Object value = element.get(key);
        // Any Number counts, so 3, 3L and 3.5f read as 3.0, 3.0 and 3.5; a string "5" reads as 0.
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /**
     * Continue walks into children, IgnoreChildren skips them but goes on with siblings, Stop ends
     * the walk.
     */
    public enum VisitResult {
        Continue, IgnoreChildren, Stop
    }

    /** What a walk calls for each node: its selector path, its own path segment, and the node. */
    public interface WalkStrategy {
        VisitResult visit(String path, String name, Object node);
    }

    /** A plugin element visitor. */
    public interface Visitor {
        VisitResult visit(String type, double x, double y, double w, double h, Map<String, Object> element);
    }

    /**
     * A visitor that is given each view's selector path, built with its selector settings when the
     * traversal context asks for paths.
     */
    public abstract static class ViewVisitor implements WalkStrategy {

        /** The anchors the path is built from; null for the defaults. */
        public SelectorSettings getSelectorSettings() {
            // Null makes the top-down walk use SelectorSettings.fromOptions(null).
            return null;
        }

        public TraversalContext getTraversalContext() {
            // A fresh context with dependent views off, so by default no paths are built and the
            // visitor gets empty paths.
            return TraversalContext.ContextBuilder.create().build();
        }

        public TraversalNode getNode() {
            return null;
        }

        public static class TraversalNode {
        }
    }

    /** A visitor that looks at views only. */
    public abstract static class SelectorVisitor implements WalkStrategy {

        public SelectorVisitor() {
        }

        @Override
        public VisitResult visit(String path, String name, Object node) {
            // Assumes every node is a View, as the view traversers pass.
            return visitView((View) node);
        }

        public abstract VisitResult visitView(View view);
    }

    /** What a walk must work out for its visitor. */
    public static final class TraversalContext {

        private final boolean dependentViews;

        TraversalContext(boolean dependentViews) {
            this.dependentViews = dependentViews;
        }

        /** Whether the visitor needs each view's selector path. */
        public boolean hasDependentViews() {
            return dependentViews;
        }

        public static final class ContextBuilder {

            /**
             * Off unless enableDependentViews is called.
             */
            private boolean dependentViews;

            public static ContextBuilder create() {
                return new ContextBuilder();
            }

            /** Asks for selector paths, which rules on dependent views (texts, properties, pickers) read. */
            public ContextBuilder enableDependentViews() {
                dependentViews = true;
                return this;
            }

            public TraversalContext build() {
                return new TraversalContext(dependentViews);
            }
        }
    }
}
