package com.pelreza.petfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pelreza.petfinder.notification.NotificationManagerModule;

import addons.AddonPackage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    @Test
    public void notificationsEnabledFollowsTheSystemSetting() {
        // The cast relies on NotificationManagerModule being the first module the package creates.
        // Reordering the package breaks it.
        NotificationManagerModule module = (NotificationManagerModule) new AddonPackage().createNativeModules(context).get(0);
        List<Object> resolved = new ArrayList<>();
        // The result reaches the callback during the call, so the list fills in call order.
        module.areNotificationsEnabled(resolved::add);
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        module.areNotificationsEnabled(resolved::add);
        // true is the default setting, and false is read after the shadow turns notifications off.
        assertEquals(List.of(true, false), resolved);
    }
}
