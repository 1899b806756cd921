// Stand-in for React Native's ReactApplicationContext (host type): the application-wide
// ReactContext that every native module is created with.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
