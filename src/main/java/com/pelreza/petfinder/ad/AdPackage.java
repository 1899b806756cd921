/*
 * Registers the ad code with React Native as one native module publishing ad constants and one
 * view manager backing the AdView component, both created fresh on each call.
 */
package com.pelreza.petfinder.ad;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class AdPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new AdManagerModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new AdManager());
    }
}
