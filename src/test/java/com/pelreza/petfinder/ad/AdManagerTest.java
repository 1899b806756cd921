package com.pelreza.petfinder.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final List<String> events = new ArrayList<>();
    private AdManager manager;
    private AdView view;

    @Before
    public void setUp() {
        // The emitter keeps only event names, so the list counts loaded events.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(name));
        // The AdManager must be the package's first view manager.
        manager = (AdManager) new AdPackage().createViewManagers(context).get(0);
        view = manager.createView(new ThemedReactContext(context, context));
    }

    @Test
    public void idAndSizesLoadOneBannerWithTargetingUntilUnmounted() throws Exception {
        // Targeting values of every type become string lists: 2.7 becomes "2", true becomes
        // "true", and an array gives one entry per item. app_environment gets a second value
        // appended after the given one.
        manager.updateProperty(view, "targetingInfo", JavaOnlyMap.of("n", 2.7, "b", true, "s", "x",
                "a", JavaOnlyArray.of("p", "q"), "app_environment", "mine"));
        manager.updateProperty(view, "id", "/1234/banner");
        // An id alone loads nothing. The banner appears only once sizes are set too.
        assertEquals(0, view.getChildCount());
        manager.updateProperty(view, "sizes", JavaOnlyArray.of("SIZE_BANNER", "SIZE_FLUID"));

        assertEquals(1, view.getChildCount());
        assertEquals(Map.of("n", List.of("2"), "b", List.of("true"), "s", List.of("x"), "a", List.of("p", "q"),
                "app_environment", List.of("mine", "org.example.shelterapp")), view.adView.getAdRequest().getCustomTargeting());
        assertEquals(List.of("EVENT_AD_LOADED"), events);

        // Changing the id keeps the single banner and loads again, which makes a second event.
        manager.updateProperty(view, "id", "/1234/other");
        assertEquals(1, view.getChildCount());
        assertEquals(2, events.size());

        AdManagerAdView banner = view.adView;
        // Unmounting removes the banner and leaves its ad request null.
        manager.updateProperty(view, "isUnmounting", true);
        assertEquals(0, view.getChildCount());
        assertNull(banner.getAdRequest());
    }

    @Test
    public void unknownSizeChildViewAndInvalidRequestAreRejected() throws Exception {
        // One unknown size rejects the whole array, with the name of the bad size in the message.
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> manager.updateProperty(view, "sizes", JavaOnlyArray.of("SIZE_BANNER", "SIZE_FOO")));
        assertEquals("SIZE_FOO is not a supported sizes", bad.getMessage());
        // The view accepts no child views from React.
        assertThrows(RuntimeException.class, () -> manager.addView(view, new View(context), 0));

        manager.updateProperty(view, "sizes", JavaOnlyArray.of("SIZE_BANNER"));
        // An empty id makes the load fail. No loaded event is sent, and the error is logged under
        // the tag "AdView".
        manager.updateProperty(view, "id", "");
        assertTrue(events.isEmpty());
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("AdView").stream().filter(l -> l.type == Log.ERROR).findFirst().get();
        assertEquals(" ad failed to load. Reason: Invalid Request", error.msg);
    }

    @Test
    public void constantsNameEverySizeAndTheLoadedEvent() {
        Map<String, Object> constants = ((ReactContextBaseJavaModule) new AdPackage().createNativeModules(context).get(0)).getConstants();
        // Every constant is either an event name or a value of sizeMap. The count is all sizes
        // plus the single event.
        constants.forEach((key, value) -> assertTrue(key.startsWith("EVENT_") || AdView.sizeMap.containsKey(value)));
        assertEquals(AdView.sizeMap.size() + 1, constants.size());
        assertEquals(AdManager.EVENT_AD_LOADED, constants.get("EVENT_AD_LOADED"));
    }
}
