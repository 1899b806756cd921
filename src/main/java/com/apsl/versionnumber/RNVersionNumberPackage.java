/*
 * Registers a single native module, RNVersionNumberModule, with React Native and provides no view
 * managers.
 */
package com.apsl.versionnumber;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNVersionNumberPackage implements ReactPackage {

    @Override
    public List createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Each call builds a new module bound to the given context; the list comes from
        // Arrays.asList, so it is fixed-size.
        return Arrays.asList(new NativeModule[]{new RNVersionNumberModule(reactApplicationContext)});
    }
}
