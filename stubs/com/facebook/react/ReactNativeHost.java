// Stand-in for React Native's ReactNativeHost (host type): the app's subclass names its packages,
// its JavaScript main module and whether developer support is on; the host reads the first
// two through getReactInstanceManager().
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private ReactInstanceManager reactInstanceManager;

    /**
     * The application is dropped here. React Native's host keeps it and returns it from
     * getApplication().
     */
    protected ReactNativeHost(Application application) {
    }

    /** Host side: built once, from the app's packages and JavaScript main module. */
    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(getPackages(), getJSMainModuleName());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();
}
