package app.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.locale.Filter;
import traversal.ViewTraverser;

/**
 * A query over a view tree: the views a walk visits that pass a filter.
 */
public final class QueuedEvent {

    /**
     * Only used through builder().
     */
    private QueuedEvent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /** A collector that keeps the visited views the filter accepts. */
        public Collector withFilter(Filter filter) {
            return new Collector(filter);
        }
    }

    public static final class Collector extends ViewTraverser.SelectorVisitor {

        private final Filter filter;
        /**
         * Never cleared, so a reused collector keeps the matches of earlier walks.
         */
        private final List<View> matches = new ArrayList<>();

        Collector(Filter filter) {
            this.filter = filter;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            if (filter.apply(view)) {
                matches.add(view);
            }
            // Always continues, so the whole tree is walked even after a match.
            return ViewTraverser.VisitResult.Continue;
        }

        public boolean hasMatches() {
            return !matches.isEmpty();
        }
    }
}
