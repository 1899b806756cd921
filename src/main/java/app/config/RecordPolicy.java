package app.config;

import java.util.Collection;

import app.deviceinfo.DeviceInfo;
import app.locale.NetworkUtils;

/**
 * Whether events may be uploaded now: always, unless the configuration's "wifiOnly" is true and
 * the device is not on Wi-Fi.
 */
public class RecordPolicy implements ConfigSubscriber {

    private final DeviceInfo deviceInfo;
    /**
     * Volatile so that a value set by applyConfig is seen by shouldUpload on any thread. It is
     * false until a configuration is applied.
     */
    private volatile boolean wifiOnly;

    public RecordPolicy(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean shouldUpload() {
        // Every connection type other than WIFI, UNKNOWN and NONE included, blocks uploads while
        // wifiOnly holds.
        return !wifiOnly || deviceInfo.getConnection() == NetworkUtils.NetworkType.WIFI;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        wifiOnly = config.getOrDefault("wifiOnly", Boolean.FALSE);
    }
}
