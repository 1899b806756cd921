// Stand-in for the React Native library module com.apsl.versionnumber.RNVersionNumberModule (its
// Java needs the real React Native): exports the app's version name, build number and bundle id,
// read from the package's own info, as constants named "RNVersionNumber".
package com.apsl.versionnumber;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class RNVersionNumberModule extends ReactContextBaseJavaModule {
    public RNVersionNumberModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNVersionNumber";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        ReactApplicationContext context = getReactApplicationContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            constants.put("appVersion", info.versionName);
            constants.put("buildVersion", String.valueOf(info.versionCode));
            constants.put("bundleIdentifier", context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return constants;
    }
}
