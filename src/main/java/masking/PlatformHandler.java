/*
 * Routes view lookups and error reporting to an external platform engine, which isSupported
 * reports as absent. Because isSupported returns false, reportError writes a Handler Error
 * property onto a non-null record and returns null. A null record yields null with no effect.
 */
package masking;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.List;
import java.util.Map;

import app.event.EventRecord;
import logging.Logger;
import logging.LoggerFactory;
import app.navigation.ServiceLocator;
import views.ViewUtils;

public class PlatformHandler {
    public static final Logger LOG = LoggerFactory.getLogger(PlatformHandler.class);

    public PlatformHandler(ServiceLocator serviceLocator) {
    }

    public List reportError(EventRecord eventRecord) {
        if (!isSupported()) {
            if (eventRecord != null) {
                eventRecord.putProperty("Handler Error", "External platform plugin engine was not set");
                return null;
            }
            return null;
        }
        System.currentTimeMillis();
        throw null;
    }

    /**
     * When checkIsEnabled is set, the lookup point is the top-left corner of the view's on-screen
     * rectangle. Otherwise the view is resolved through findRoot.
     */
    public View findTarget(View view, final boolean checkIsEnabled) {
        if (checkIsEnabled) {
            Rect rect = ViewUtils.getScreenRect(view);
            return findViewAt(new Point(rect.left, rect.top), view);
        }
        return findRoot(view);
    }

    public boolean isSupported() {
        return false;
    }

    public View findViewAt(Point point, final View view) {
        throw null;
    }

    public View findRoot(final View view) {
        throw null;
    }

    public Map collectTree(final View view) {
        throw null;
    }

    public Map hitTest(Point point, View view) {
        throw null;
    }

    public View resolveView(final Map vo) {
        throw null;
    }
}
