/*
 * Application entry point that supplies the React Native host used by the navigation library. The
 * host takes the autolinked packages, adds three local ones, loads the JavaScript entry module
 * named index, and has developer support turned off.
 */
package com.pelreza.petfinder;

import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.pelreza.petfinder.ad.AdPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import addons.AddonPackage;

import java.util.List;

import plugins.PluginPackage;

public class MainApplication extends NavigationApplication {
    private final ReactNativeHost reactNativeHost = new NavigationReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The plugin, addon and ad packages are appended to the autolinked list so that their
            // modules and views are registered as well.
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new PluginPackage());
            packages.add(new AddonPackage());
            packages.add(new AdPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // False turns off developer support, including the developer menu and loading the
            // bundle from a dev server.
            return false;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return this.reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeDebugTools(this);
    }

    private static void initializeDebugTools(Context context) {
    }
}
