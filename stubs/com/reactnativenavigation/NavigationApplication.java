// Stand-in for React Native Navigation's NavigationApplication (host type): an Application that
// hands the host its ReactNativeHost.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationApplication extends Application {
    public abstract ReactNativeHost getReactNativeHost();
}
