package app.monitor;

import logging.Logger;
import logging.LoggerFactory;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the window callback listeners and tells those of them that follow screens when the host
 * reports a screen starting to load, loaded or unloaded.
 */
public class ListenerRegistry {
    public static final Logger logger = LoggerFactory.getLogger(ListenerRegistry.class);
    /**
     * Copy-on-write, so a listener may be added or removed while a notify loop runs; each loop
     * walks the list as it stood when the loop began.
     */
    public final CopyOnWriteArrayList<ActivityStopListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ActivityStopListener listener) {
        if (listener != null) {
            // addIfAbsent keeps one entry per equal listener, so a listener added twice is told
            // once; null is ignored.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(ActivityStopListener listener) {
        listeners.remove(listener);
    }

    /** A screen starts to load. */
    public void notifyScreenLoadBegin(String screenName) {
        for (ActivityStopListener listener : listeners) {
            // Listeners that are not also ScreenEventListeners are skipped.
            if (listener instanceof ScreenEventListener) {
                // A throwing listener is logged and passed over, so the listeners after it are
                // still told.
                try {
                    ((ScreenEventListener) listener).onScreenLoadBegin(screenName);
                } catch (Exception e) {
                    logger.logException('e', "Listener %s failed on screen load begin", e, listener);
                }
            }
        }
    }

    /** A screen has loaded. */
    public void notifyScreenLoaded(String screenName) {
        for (ActivityStopListener listener : listeners) {
            if (listener instanceof ScreenEventListener) {
                try {
                    ((ScreenEventListener) listener).onScreenLoaded(screenName);
                } catch (Exception e) {
                    logger.logException('e', "Listener %s failed on screen loaded", e, listener);
                }
            }
        }
    }

    /** A screen is unloaded. */
    public void notifyScreenUnload(String screenName) {
        for (ActivityStopListener listener : listeners) {
            if (listener instanceof ScreenEventListener) {
                try {
                    ((ScreenEventListener) listener).onScreenUnload(screenName);
                } catch (Exception e) {
                    logger.logException('e', "Listener %s failed on screen unload", e, listener);
                }
            }
        }
    }
}
