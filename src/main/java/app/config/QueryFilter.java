package app.config;

import java.util.Collection;

import app.deviceinfo.DeviceInfo;

/**
 * A test of the device info against the configuration's "device" section.
 */
public interface QueryFilter {

    /**
     * @param ignoredKeys keys of the section that are not compared
     * @return true when every compared key matches the device, false when none is compared
     */
    boolean matches(DeviceInfo deviceInfo, Collection<String> ignoredKeys);
}
