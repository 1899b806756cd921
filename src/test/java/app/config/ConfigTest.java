package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.deviceinfo.DeviceInfo;
import app.locale.JsonUtils;
import app.monitor.FeatureFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static final String ASSET = "{\"takeSnapshot\":true,\"monitorMetrics\":{\"cpu\":true,\"memory\":true},"
            + "\"sensitiveData\":{\"android\":{\"mode\":\"asset\"}},\"events\":[{\"name\":\"a\"},{\"name\":\"b\"}]}";
    private static final String FETCHED = "{\"takeSnapshot\":false,\"monitorMetrics\":{\"cpu\":false},"
            + "\"sensitiveData\":{\"android\":{\"mode\":\"fetched\"}}}";

    /**
     * Records every config it is given; its keys decide which updates reach it.
     */
    private static class Subscriber implements ConfigSubscriber {
        final List<Config> received = new ArrayList<>();
        final Collection keys;

        Subscriber(Collection keys) {
            this.keys = keys;
        }

        @Override
        public Collection getKeys() {
            return keys;
        }

        @Override
        public void applyConfig(Config config) {
            received.add(config);
        }
    }

    private static Config load(SessionConfigManager manager, String json) {
        assertTrue(manager.loadConfig(json, 0));
        return SessionConfigManager.getConfig();
    }

    @Test
    public void fetchedConfigurationIsMergedOverTheAssetSectionBySectionAndReachesSubscribers() {
        Config asset = new MapConfiguration(JsonUtils.parseJsonToMap(ASSET), 1);
        SessionConfigManager manager = new SessionConfigManager();
        Subscriber subscriber = new Subscriber(Config.KEYS);
        // A subscriber with no keys gets no updates.
        Subscriber other = new Subscriber(Collections.emptySet());
        manager.addListener(other);
        manager.addListener(subscriber);

        Config config = load(manager, manager.transformConfig(asset, FETCHED, false));
        assertEquals(Collections.singletonList(config), subscriber.received);
        assertTrue(other.received.isEmpty());
        // The loaded config takes the source passed to loadConfig (0), not the asset's 1.
        assertEquals(0, config.getSource());
        assertFalse(config.getOrDefault("takeSnapshot", true));
        assertFalse(config.getOrDefault("monitorMetrics.cpu", true));
        // Sections merge key by key: memory, only in the asset, survives beside the fetched cpu.
        assertTrue(config.getSection("monitorMetrics").getOrDefault("memory", false));
        assertEquals("fetched", config.getSection("sensitiveData").getSection("android").getValue("mode"));
        // The fetched JSON has no events, so the asset's list stays in its order.
        assertEquals(2, config.getConfigList("events").size());
        assertEquals("b", new ArrayList<>(config.getConfigList("events")).get(1).getValue("name"));
        ((List) config.toMap().get("events")).add(Collections.emptyMap());
        assertEquals(2, config.getConfigList("events").size());

        // With hardening the asset's sensitive-data rules stand; the rest is still merged.
        config = load(manager, manager.transformConfig(asset, FETCHED, true));
        assertEquals("asset", config.getSection("sensitiveData").getSection("android").getValue("mode"));
        assertFalse(config.getOrDefault("takeSnapshot", true));
        // No fetched JSON: the asset alone.
        assertTrue(load(manager, manager.transformConfig(asset, null, false)).getOrDefault("takeSnapshot", false));
    }

    @Test
    public void badJsonIsRefusedAndWhatIsMissingReadsAsEmptyOrDefault() {
        SessionConfigManager manager = new SessionConfigManager();
        Config before = load(manager, "{\"a\":1}");
        Subscriber subscriber = new Subscriber(Config.KEYS);
        manager.addListener(subscriber);

        // Bad JSON comes back from transformConfig unchanged; loadConfig then refuses it, keeping
        // the current config and notifying no one.
        assertEquals("{broken", manager.transformConfig(before, "{broken", false));
        assertFalse(manager.loadConfig("{broken", 0));
        assertSame(before, SessionConfigManager.getConfig());
        assertTrue(subscriber.received.isEmpty());

        assertTrue(before.getSection("absent").isEmpty());
        // A plain value under "a" reads as an empty section, not as an error.
        assertTrue(before.getSection("a").isEmpty());
        assertTrue(before.getConfigList("absent").isEmpty());
        assertNull(before.getValue("absent.deeper"));
        assertEquals("x", before.getOrDefault("absent", "x"));
        Config numbers = new MapConfiguration(JsonUtils.parseJsonToMap("{\"f\":2.5,\"l\":700}"), 0);
        assertEquals(2.5f, numbers.getOrDefault("f", 0f), 0f);
        // 700 reads as a long: 700 + 50 = 750.
        assertEquals(750L, numbers.getOrDefault("l", 0L) + 50L);
    }

    @Test
    public void deviceFilterComparesListsRangesAndVersionsAndSkipsIgnoredKeys() {
        DeviceInfo device = new DeviceInfo();
        device.put("model", "Pixel");
        device.put("osVersion", new VersionNumber("8.1.0"));
        device.put("ram", 3000);
        FilterParser parser = new FilterParser();
        HashSet<String> none = new HashSet<>();

        // Model lists match without case ("pixel" matches "Pixel"), 8.1.0 lies between 8 and 9,
        // and 3000 meets the 2048 minimum.
        assertTrue(parser.parse(JsonUtils.parseJsonToMap("{\"model\":[\"pixel\",\"Nexus\"],"
                + "\"osVersion\":{\"min\":\"8\",\"max\":9},\"ram\":{\"min\":2048}}")).matches(device, none));
        assertFalse(parser.parse(JsonUtils.parseJsonToMap("{\"osVersion\":{\"min\":\"8.2\"}}")).matches(device, none));
        assertFalse(parser.parse(JsonUtils.parseJsonToMap("{\"model\":\"Nexus\"}")).matches(device, none));
        // Only ignored keys: nothing is compared, so nothing matches.
        assertFalse(parser.parse(JsonUtils.parseJsonToMap("{\"performanceGrade\":50}"))
                .matches(device, new HashSet<>(Arrays.asList("performanceGrade"))));
        // Version parts compare as numbers: 1 is below 10, so 8.1.0 sorts before 8.10.
        assertEquals(-1, new VersionNumber("8.1.0").compareTo(new VersionNumber("8.10")));
        assertEquals(14, new VersionNumber("14").toValue());
    }

    @Test
    public void featuresFollowTheConfigurationElseTheirRollout() {
        FeatureCapabilities features = new FeatureCapabilities();
        // Without configuration each feature follows its rollout default.
        assertTrue(features.isEnabled(FeatureFlag.cpuProfiling));
        assertFalse(features.isEnabled(FeatureFlag.contentCapture));

        features.applyConfig(new MapConfiguration(JsonUtils.parseJsonToMap(
                "{\"features\":{\"contentCapture\":true,\"cpuProfiling\":false}}"), 0));
        assertTrue(features.isEnabled(FeatureFlag.contentCapture));
        assertFalse(features.isEnabled(FeatureFlag.cpuProfiling));
    }
}
