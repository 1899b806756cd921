// Stand-in for React Native Navigation's NavigationActivity (host type): a plain Activity whose
// onCreate sets up the content view through addDefaultSplashLayout().
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;

public abstract class NavigationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addDefaultSplashLayout();
    }

    /**
     * Empty here; the library's sets a plain view as content.
     */
    public void addDefaultSplashLayout() {
    }
}
