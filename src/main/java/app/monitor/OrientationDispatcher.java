/*
 * Tracks the device orientation from configuration callbacks and notifies registered listeners
 * only when the orientation actually changes to a defined value. On trim-memory levels that
 * indicate the app has left the foreground, it moves the ViewStackManager into the background
 * state if it is not there already.
 */
package app.monitor;

import android.content.res.Configuration;

import logging.Logger;
import logging.LoggerFactory;
import app.navigation.ViewStackManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationDispatcher extends ComponentCallbacksLogger {

    public static final Logger logger = LoggerFactory.getLogger(OrientationDispatcher.class);
    /**
     * A copy-on-write list lets a listener be added while notifyOrientationListeners() is
     * iterating, without a ConcurrentModificationException.
     */
    public final List<IndexedListener> orientationListeners = new CopyOnWriteArrayList<>();
    public final ViewStackManager sessionManager;
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public OrientationDispatcher(ViewStackManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public void addOrientationListener(IndexedListener listener) {
        if (listener != null) {
            logger.log('i', "New Orientation changed listener %s added", listener);
            orientationListeners.add(listener);
        }
    }

    public final boolean updateOrientation(int newOrientation) {
        // For example, going from 1 to 2 stores 2 and returns true. A repeated 2, or
        // ORIENTATION_UNDEFINED, leaves the field unchanged and returns false.
        if (newOrientation != orientation && newOrientation != Configuration.ORIENTATION_UNDEFINED) {
            logger.log('d', "Orientation changed from %d to %d", orientation, newOrientation);
            orientation = newOrientation;
            return true;
        }
        return false;
    }

    public final void notifyOrientationListeners() {
        for (IndexedListener listener : orientationListeners) {
            // Each listener is called inside its own try, so one failing listener does not stop
            // the others from being notified.
            try {
                listener.onResult(this, orientation);
            } catch (Exception ex) {
                logger.logException('e', "Exception when calling OrientationChangedListener %s", ex, listener);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (updateOrientation(newConfig.orientation)) {
                notifyOrientationListeners();
            }
        } catch (Exception ex) {
            logger.logException('e', "Exception when processing onConfigurationChanged event", ex);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // UI_HIDDEN, BACKGROUND, MODERATE and COMPLETE are all treated as entering background.
        // Other levels are ignored here.
        if (TRIM_MEMORY_UI_HIDDEN == level ||
                TRIM_MEMORY_COMPLETE == level ||
                TRIM_MEMORY_BACKGROUND == level ||
                TRIM_MEMORY_MODERATE == level) {
            try {
                logger.log('i', "Application enter background");
                // This callback can arrive several times, so the check makes sure
                // onEnterBackground runs only while the session is not already in the background.
                if(!sessionManager.isBackground()) {
                    sessionManager.onEnterBackground();
                }
            } catch (Exception ex) {
                logger.logException('e', "Exception when processing onTrimMemory event", ex);
            }
        }
    }
}
