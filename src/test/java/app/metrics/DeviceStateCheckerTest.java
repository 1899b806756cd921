package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import app.config.FeatureCapabilities;
import app.config.MapConfiguration;
import app.device.DeviceInfoProvider;
import app.deviceinfo.DeviceInfo;
import app.locale.BatteryMonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DeviceInfoProvider.instance = null;
    }

    /**
     * The batteryLevel threshold is a percentage, and the feature flag turns the thresholds on;
     * the device filter is optional.
     */
    private static MapConfiguration config(int batteryLevel, Map<String, Object> device) {
        Map<String, Object> thresholds = new HashMap<>();
        thresholds.put("batteryLevel", batteryLevel);
        Map<String, Object> values = new HashMap<>();
        values.put("performanceThresholds", thresholds);
        values.put("features", Collections.singletonMap("performanceThresholds", true));
        if (device != null) {
            values.put("device", device);
        }
        return new MapConfiguration(values, 2);
    }

    @Test
    public void gradeAndThresholdsFollowBatteryNetworkAndSnapshots() {
        FeatureCapabilities features = new FeatureCapabilities();
        DeviceInfo info = DeviceInfoProvider.getDeviceInfo(app);
        // No battery broadcast: the level is unknown (-1) and the state is never good.
        DeviceStateChecker unknown = new DeviceStateChecker(new BatteryMonitor(app), info, features);
        features.applyConfig(config(15, null));
        unknown.applyConfig(config(15, null));
        assertFalse(unknown.isDeviceStateOk());

        // A sticky broadcast with level 45 of scale 100, read as a battery value of 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        DeviceStateChecker checker = new DeviceStateChecker(new BatteryMonitor(app), info, features);
        checker.applyConfig(config(15, null));
        checker.accumulateNetworkPerMs(200);
        checker.onSnapshot(100);
        assertTrue(checker.isDeviceStateOk());
        // (network 0.5 + cpu 0.5 + battery 0.45) / 3
        assertEquals(48, info.getFields().get("performanceGrade"));
        assertEquals(200, info.getFields().get("avgNetwork"));
        assertEquals(100, info.getFields().get("avgCPU"));

        // A threshold of 50 is above the 45 the device reports.
        checker.applyConfig(config(50, null));
        assertFalse("battery under the threshold", checker.isDeviceStateOk());
        // The device's average network of 200 meets min 100, so the filter matches and the device
        // is rejected; with min 1000 it does not match.
        checker.applyConfig(config(15, Collections.singletonMap("avgNetwork", Collections.singletonMap("min", 100))));
        assertFalse("a device the filter matches is rejected", checker.isDeviceStateOk());
        checker.applyConfig(config(15, Collections.singletonMap("avgNetwork", Collections.singletonMap("min", 1000))));
        assertTrue(checker.isDeviceStateOk());
        // Snapshots average (100 + 1000) / 2 = 550 ms.
        checker.onSnapshot(1000);
        assertFalse("snapshots slower than the cpu threshold", checker.isDeviceStateOk());
        // (network 0.5 + cpu 0 for an average of 550 ms + battery 0.45) / 3
        assertEquals(31, info.getFields().get("performanceGrade"));
    }
}
