/*
 * Logs configuration changes, low-memory events and memory trim levels at debug level, using the
 * logger each subclass supplies through getLogger on every call.
 */
package app.monitor;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import logging.Logger;

public abstract class ComponentCallbacksLogger implements ComponentCallbacks2 {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getLogger().log('d', "onConfigurationChanged new configuration %s", newConfig);
    }

    @Override
    public void onLowMemory() {
        getLogger().log('d', "onLowMemory");
    }

    /**
     * Dereferenced at once by each callback, so it must not return null.
     */
    public abstract Logger getLogger();

    @Override
    public void onTrimMemory(int level) {
        getLogger().log('d', "On onTrimMemory level %d", level);

    }

}
