// Stand-in for React Native's ReactNativeHost (host type): the app's subclass names its packages,
// its JavaScript main module and whether developer support is on (f()).
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean f();
}
