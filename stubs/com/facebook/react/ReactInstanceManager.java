// Stand-in for React Native's ReactInstanceManager (host type, host side): what the host reads
// from the app's ReactNativeHost before it loads the JavaScript bundle and the native modules.
package com.facebook.react;

import java.util.List;

public class ReactInstanceManager {
    private final List<ReactPackage> packages;
    private final String jsMainModuleName;

    public ReactInstanceManager(List<ReactPackage> packages, String jsMainModuleName) {
        this.packages = packages;
        this.jsMainModuleName = jsMainModuleName;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    public String getJSMainModuleName() {
        return jsMainModuleName;
    }
}
