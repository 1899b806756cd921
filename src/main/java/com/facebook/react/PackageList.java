package com.facebook.react;

import java.util.ArrayList;
import java.util.Arrays;

import com.apsl.versionnumber.RNVersionNumberPackage;

/**
 * The app's autolinked React Native libraries, as the React Native build generates this list.
 */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Returns a new mutable list on each call, so callers may append packages.
        return new ArrayList<>(Arrays.<ReactPackage>asList(new RNVersionNumberPackage()));
    }
}
