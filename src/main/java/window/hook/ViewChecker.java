package window.hook;

import android.view.View;

import app.viewadapter.ViewFilter;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Hands the views the window hooks newly see to the view adapters' filter. A failing adapter is
 * logged unless the checker is silent, and never reaches the hook.
 */
public class ViewChecker {

    private static final Logger LOG = LoggerFactory.getLogger(ViewChecker.class);

    private final ViewFilter filter;
    private final boolean silent;

    public ViewChecker(ViewFilter filter, boolean silent) {
        this.filter = filter;
        this.silent = silent;
    }

    /** True when an adapter took the view. */
    public boolean check(View view) {
        // A missing filter or view means no adapter took the view, and no exception is raised.
        if (filter == null || view == null) {
            return false;
        }
        try {
            return filter.accepts(view);
        } catch (RuntimeException e) {
            // A failing adapter always counts as not accepted; silent only decides whether that is
            // logged.
            if (!silent) {
                LOG.logException('e', "Could not adapt view %s", e, view.getClass().getSimpleName());
            }
            return false;
        }
    }
}
