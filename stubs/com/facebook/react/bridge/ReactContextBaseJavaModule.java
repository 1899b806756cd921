// Stand-in for React Native's ReactContextBaseJavaModule (host type): base of a native module,
// holding the context it was created with; getConstants() is what JavaScript reads as constants.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    @Override
    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }
}
