package app.monitor;

import java.lang.ref.WeakReference;

/**
 * Holds the session's listener weakly, so holding it does not keep it alive.
 */
public class WeakListenerHolder {
    public WeakReference<Object> listenerRef = new WeakReference<>(null);

    public void setListener(Object listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public Object getListener() {
        // Null before any setListener and once the listener has been collected, so callers must
        // check.
        return listenerRef.get();
    }
}
