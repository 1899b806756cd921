/*
 * Collects device, app and session attributes through setters. Each setter writes one key into two
 * stores: the JSON object that is sent, and a case-insensitive map of raw values. Versions are
 * parsed into VersionNumber objects, so the map keeps those objects while the JSON gets their
 * toValue() result. deviceLevel lives only in its own field. toJson hands out an object in which a
 * few one-time flags appear only until the first call that finds them.
 */
package app.deviceinfo;

import android.graphics.Point;

import app.config.ResolutionSpec;
import app.config.VersionNumber;
import app.locale.JsonUtils;
import app.locale.NetworkUtils;
import logging.Logger;
import logging.LoggerFactory;
import app.serialization.JsonSerializable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class DeviceInfo implements JsonSerializable {
    public static final Logger logger = LoggerFactory.getLogger(DeviceInfo.class);
    /**
     * The keys toJson removes from the stored object once it has reported them.
     */
    public static final Collection excludedKeys;
    /**
     * Keyed case-insensitively, so "Model" and "model" share one map entry while the JSON keeps
     * them as separate keys.
     */
    public final Map fields;
    public final JSONObject json;
    /**
     * Kept only in this field; it is written to neither the JSON nor the map.
     */
    public int deviceLevel;
    public NetworkUtils.NetworkType connection;

    public DeviceInfo() {
        json = new JSONObject();
        // The defaults below are written at construction, before any setter runs.
        fields = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.put("osName", "Android");
        this.put("screenScale", 1);
    }

    public NetworkUtils.NetworkType getConnection() {
        return connection;
    }

    public void setScreenWidth(double value) {
        this.put("screenWidth", value);
    }

    public void setRam(int value) {
        putValue(json, "ram", value);
    }

    public void setCore(String value) {
        this.put("core", value);
    }

    public void setLiteMode(boolean value) {
        this.put("liteMode", value);
    }

    public void setManufacturer(String value) {
        this.put("manufacturer", value);
    }

    public void setModel(String value) {
        this.putValue(json, "model", value);
    }

    public int getDeviceLevel() {
        return deviceLevel;
    }

    public void setOrientation(String value) {
        this.put("orientation", value);
    }

    public String getFullAppVersion() {
        return JsonUtils.safeGetString(json, "fullAppVersion");
    }

    public void setOsVersion(String value) {
        // A version that cannot be parsed is stored as the raw string; see parseVersion.
        this.put("osVersion", parseVersion(value));
    }

    public void setReferrerInfo(String value) {
        this.put("referrerInfo", value);
    }

    public Map getFields() {
        return this.fields;
    }

    public String getModel() {
        return JsonUtils.safeGetString(json, "model");
    }

    public String getOrientation() {
        return JsonUtils.safeGetString(json, "orientation");
    }

    public String getOsVersion() {
        return JsonUtils.safeGetString(json, "osVersion");
    }

    /**
     * Returns a VersionNumber when its constructor accepts the string. Otherwise it logs a warning
     * and returns the original string, so callers store either form.
     */
    public final Object parseVersion(String version) {
        Object result;
        try {
            result = new VersionNumber(version);
        } catch (RuntimeException e) {
            logger.log('w', "Device os version %s is unexpected as legit version for device %s, filtering based osVersion is not supported", version, this);
            result = version;
        }

        return result;
    }

    public void setLatitude(double value) {
        this.put("latitude", value);
    }

    public void setMemRatio(float value) {
        this.put("memRatio", value);
    }

    public void setAvgNetwork(int value) {
        this.put("avgNetwork", value);
    }

    public void setRenderResolution(int width, int height) {
        this.put("renderResolution", JsonUtils.pointToJson(new Point(width, height)));
    }

    public void setScreenResolution(Point point) {
        // A null point leaves any earlier screenResolution value in place.
        if (point != null) {
            this.put("screenResolution", JsonUtils.pointToJson(point));
        }

    }

    public void setCompression(ResolutionSpec compressionValues) {
        this.putCompression(json, compressionValues);
    }

    public void setConnectionState(NetworkUtils.NetworkType type) {
        // type must not be null. The JSON and the map get the enum's name, while the connection
        // field keeps the enum itself.
        put("connection", type.name());
        connection = type;
    }

    public void setFullAppVersion(String appVersion, long versionCode) {
        // For example, "2.1" with version code 42 gives "2.1-42".
        this.put("fullAppVersion", String.format("%s-%s", appVersion, versionCode));
    }

    public final void put(String key, Object value) {
        this.putValue(json, key, value);
    }

    /**
     * The nested object goes through putValue, so the map holds the same JSONObject instance that
     * the JSON does.
     */
    public void putCompression(JSONObject target, ResolutionSpec compressionValues) {
        JSONObject obj = new JSONObject();
        JsonUtils.putSafely(obj, "scaleFactor", compressionValues.getScale());
        JsonUtils.putSafely(obj, "quality", compressionValues.getQuality());
        this.putValue(target, "compressionValues", obj);
    }

    /**
     * Every setter except setDeviceLevel ends up here. The JSON gets a VersionNumber's toValue(),
     * the map gets the object unchanged, and the getters read the JSON form.
     */
    public final void putValue(JSONObject json, String key, Object object) {
        JsonUtils.putSafely(json, key, object instanceof VersionNumber ? ((VersionNumber) object).toValue() : object);
        this.fields.put(key, object);
    }

    public void setDarkMode(boolean value) {
        this.put("darkMode", value);
    }

    public String getAppName() {
        return JsonUtils.safeGetString(json, "appName");
    }

    public void setLongitude(double value) {
        this.put("longitude", value);
    }

    public void setAvgCPU(int value) {
        this.put("avgCPU", value);
    }

    public void setAppName(String value) {
        put("appName", value);
    }

    public void setFirstLaunch(boolean value) {
        this.put("firstLaunch", value);
    }

    public String getAppVersion() {
        return JsonUtils.safeGetString(json, "appVersion");
    }

    public void setScreenHeight(double value) {
        this.put("screenHeight", value);
    }

    @Override
    public String toString() {
        // The warning in parseVersion prints this fixed label, not the fields.
        return "Device";
    }

    public void setDeviceLevel(int value) {
        this.deviceLevel = value;
    }

    public void setAppVersion(String value) {
        this.put("appVersion", parseVersion(value));
    }

    public void setFirstLaunchAfterUpgrade(boolean value) {
        this.put("firstLaunchAfterUpgrade", value);
    }

    public void setRooted(boolean value) {
        this.put("rooted", value);
    }

    public void setScreenSize(double value) {
        this.put("screenSize", value);
    }

    public void setPerformanceGrade(int value) {
        this.put("performanceGrade", value);
    }

    public void setConnectionSubType(String value) {
        this.put("connectionSubType", value);
    }

    // The excluded keys are reported only once: the first call returns a copy that still
    // holds them, while they are removed from the stored object.
    @Override
    public JSONObject toJson() {
        // When none of the excluded keys are present, the stored object itself is returned rather
        // than a copy.
        JSONObject result = json;
        boolean copied = false;
        Iterator iterator = excludedKeys.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (json.has(key)) {
                // The copy is taken once, before the first removal, so it still holds every
                // excluded key present; each key is removed only from the stored object.
                if (!copied) {
                    result = JsonUtils.copyJsonObject(json);
                    copied = true;
                }

                json.remove(key);
            }
        }

        return result;
    }

    static {
        // A fixed-size list; toJson only iterates over it.
        excludedKeys = Arrays.asList("firstLaunch", "rooted", "firstLaunchAfterUpgrade", "referrerInfo");
    }
}
