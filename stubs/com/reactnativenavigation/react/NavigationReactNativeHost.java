// Stand-in for React Native Navigation's NavigationReactNativeHost (host type): the ReactNativeHost
// an app using React Native Navigation subclasses.
package com.reactnativenavigation.react;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationReactNativeHost extends ReactNativeHost {
    public NavigationReactNativeHost(Application application) {
        super(application);
    }
}
