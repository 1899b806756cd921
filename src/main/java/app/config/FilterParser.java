package app.config;

import java.util.Collection;
import java.util.Map;

import app.deviceinfo.DeviceInfo;

/**
 * Builds the device filter from the "device" section: each key names a device info field, and its
 * value is a list of allowed values, a {"min", "max"} range, or the one allowed value. Versions
 * compare as versions, numbers as numbers, other values as text ignoring case.
 */
public class FilterParser {

    public QueryFilter parse(final Map<String, Object> spec) {
        return new QueryFilter() {
            @Override
            public boolean matches(DeviceInfo deviceInfo, Collection<String> ignoredKeys) {
                // Set only when a key is actually compared, so an empty spec, or one whose keys
                // are all ignored, matches no device.
                boolean compared = false;
                for (Map.Entry<String, Object> entry : spec.entrySet()) {
                    if (ignoredKeys.contains(entry.getKey())) {
                        continue;
                    }
                    compared = true;
                    // A field the device lacks fails the whole filter, whatever value is wanted.
                    Object actual = deviceInfo.getFields().get(entry.getKey());
                    if (actual == null || !matchesValue(actual, entry.getValue())) {
                        return false;
                    }
                }
                return compared;
            }
        };
    }

    private static boolean matchesValue(Object actual, Object wanted) {
        // A list matches when any one of its elements compares equal.
        if (wanted instanceof Collection) {
            for (Object one : (Collection) wanted) {
                if (compare(actual, one) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (wanted instanceof Map) {
            Object min = ((Map) wanted).get("min");
            Object max = ((Map) wanted).get("max");
            // Both bounds are inclusive, and a missing bound leaves that side open. Example:
            // {"min": "8", "max": "10"} takes version 10.0 but not 10.1.
            return (min == null || compare(actual, min) >= 0) && (max == null || compare(actual, max) <= 0);
        }
        return compare(actual, wanted) == 0;
    }

    private static int compare(Object actual, Object wanted) {
        if (actual instanceof VersionNumber) {
            // The wanted value must be dotted digits, or the NumberFormatException from
            // VersionNumber leaves matches.
            return ((VersionNumber) actual).compareTo(new VersionNumber(String.valueOf(wanted)));
        }
        if (actual instanceof Number && wanted instanceof Number) {
            // Compared as doubles, so an Integer 2 equals a Double 2.0.
            return Double.compare(((Number) actual).doubleValue(), ((Number) wanted).doubleValue());
        }
        // Gives only 0 or 1, so text has equality but no order.
        return String.valueOf(actual).equalsIgnoreCase(String.valueOf(wanted)) ? 0 : 1;
    }
}
