// Stand-in for React Native's ReactPackage (host type): a package hands the host its native modules
// and view managers.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewGroupManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewGroupManager> createViewManagers(ReactApplicationContext reactContext);
}
