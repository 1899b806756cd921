/*
 * Lets JavaScript ask, through the "NotificationManager" module, whether the user currently allows
 * this app to show notifications, answering through a promise.
 */
package com.pelreza.petfinder.notification;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NotificationManagerModule extends ReactContextBaseJavaModule {
    public NotificationManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NotificationManager";
    }

    @ReactMethod
    public void areNotificationsEnabled(Promise promise) {
        // A compat manager is built on each call from the application context, so the answer
        // reflects the setting at the moment of the call.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getReactApplicationContext());
        // The promise is always resolved with the boolean; this code never rejects it.
        promise.resolve(notificationManager.areNotificationsEnabled());
    }
}
