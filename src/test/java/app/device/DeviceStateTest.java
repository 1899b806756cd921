package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import anr.AnrMonitorRunnable;
import app.config.MapConfiguration;
import app.event.SessionSynchronizer;
import app.events.AppContext;
import app.events.ViewEventInfo;
import app.locale.ConfigPreferences;
import app.locale.LocationHelper;
import app.navigation.PermissionCheckerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The provider is a static singleton; clearing it keeps one test's fields out of the next.
        DeviceInfoProvider.instance = null;
    }

    @Test
    public void firstLaunchAndUpgradeFollowTheStoredVersion() {
        DeviceInfoProvider info = DeviceInfoProvider.getInstance(app);
        assertEquals(info, DeviceInfoProvider.getDeviceInfo(app));
        assertNotNull(info.getFields().get("manufacturer"));
        ConfigPreferences preferences = new ConfigPreferences(app);
        // The first initialize against empty preferences flags a first launch; the second finds a
        // stored version and does not.
        DeviceInfoProvider.initialize(preferences);
        assertEquals(true, info.getFields().get("firstLaunch"));
        DeviceInfoProvider.initialize(preferences);
        assertEquals(false, info.getFields().get("firstLaunch"));
        assertEquals(false, info.getFields().get("firstLaunchAfterUpgrade"));
        // A stored version that differs from the running one makes the next initialize flag an
        // upgrade.
        preferences.putString(DeviceInfoProvider.LAST_APP_VERSION, "0.1-0");
        DeviceInfoProvider.initialize(preferences);
        assertEquals(true, info.getFields().get("firstLaunchAfterUpgrade"));
    }

    @Test
    public void locationIsAddedOnlyWithPermission() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(32.1);
        location.setLongitude(34.8);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        DeviceInfoProvider info = DeviceInfoProvider.getInstance(app);
        // A last known location exists, yet no latitude is added without ACCESS_FINE_LOCATION.
        new LocationHelper().addLocationInfo(info, app, PermissionCheckerFactory.create(app));
        assertNull(info.getFields().get("latitude"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new LocationHelper().addLocationInfo(info, app, PermissionCheckerFactory.create(app));
        assertEquals(32.1, (Double) info.getFields().get("latitude"), 1e-9);
    }

    @Test
    public void aBlockedMainThreadIsReportedAsAnrUntilItRunsAgain() throws Exception {
        List<ViewEventInfo> events = new ArrayList<>();
        Map<String, Object> config = new HashMap<>();
        // A 100 ms threshold; the 150 ms sleep below goes past it.
        config.put("anrThresholdMs", 100);
        AnrMonitorRunnable monitor = new AnrMonitorRunnable(new AppContext() {
            @Override
            public void addListener(Listener listener) {
            }

            @Override
            public void dispatchEvent(EventType eventType, ViewEventInfo info) {
                events.add(info);
            }
        }, new MapConfiguration(config, 2));
        // The test thread is the main thread: while it does not idle, the posted tick waits.
        monitor.run();
        // A second run while the tick is pending but under the threshold reports nothing.
        monitor.run();
        assertTrue(events.isEmpty());
        Thread.sleep(150);
        // Past the threshold, two runs still give a single event, numbered 1 by sequenceCounter.
        monitor.run();
        monitor.run();
        assertEquals(1, events.size());
        assertEquals(1, events.get(0).getProperty("sequenceCounter"));
        // A blocked main thread is reported as a non-fatal event.
        assertEquals(Boolean.FALSE, events.get(0).getProperty("isFatalException"));
        // Idling lets the posted tick run, which resets the counter and the posted time to 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, monitor.sequenceCounter);
        assertEquals(0L, monitor.tickPostedAt);
    }

    @Test
    public void aSessionRestartsAfterInactivity() throws Exception {
        SessionSynchronizer sessions = new SessionSynchronizer();
        Map<String, Object> config = new HashMap<>();
        // With a 50 ms timeout, calls close together return 0; the first call after an 80 ms gap
        // returns 1, and the following call returns 0 again.
        config.put("sessionTimeout", 50);
        sessions.applyConfig(new MapConfiguration(config, 2));
        assertEquals(0, sessions.getSessionState());
        assertEquals(0, sessions.getSessionState());
        Thread.sleep(80);
        assertEquals(1, sessions.getSessionState());
        assertEquals(0, sessions.getSessionState());
    }
}
