// Stand-in for React Native's UIManagerModule (host type): runs UI blocks on the main thread
// against the current activity's view hierarchy.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class UIManagerModule extends ReactContextBaseJavaModule {
    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void addUIBlock(UIBlock block) {
        // Posted at once; React Native runs it after the current batch.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = getCurrentActivity();
            block.execute(new NativeViewHierarchyManager(activity == null ? null : activity.getWindow().getDecorView()));
        });
    }
}
