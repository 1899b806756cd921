/*
 * Native module named AdManager that only publishes constants to JavaScript. These are the seven
 * size keys accepted by AdView.sizeMap, each mapped to its own name, plus the loaded event name.
 * JavaScript can pass these values straight back as entries of the sizes prop.
 */
package com.pelreza.petfinder.ad;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class AdManagerModule extends ReactContextBaseJavaModule {
    public AdManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AdManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap();
        constants.put("SIZE_BANNER", "SIZE_BANNER");
        constants.put("SIZE_FULL_BANNER", "SIZE_FULL_BANNER");
        constants.put("SIZE_LARGE_BANNER", "SIZE_LARGE_BANNER");
        constants.put("SIZE_MEDIUM_RECTANGLE", "SIZE_MEDIUM_RECTANGLE");
        constants.put("SIZE_LEADERBOARD", "SIZE_LEADERBOARD");
        constants.put("SIZE_SMART_BANNER", "SIZE_SMART_BANNER");
        constants.put("SIZE_FLUID", "SIZE_FLUID");
        constants.put("EVENT_AD_LOADED", "EVENT_AD_LOADED");
        return constants;
    }
}
