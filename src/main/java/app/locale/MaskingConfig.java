/*
 * Singleton helpers that turn stored JSON configuration into masking settings. loadStoredConfig
 * reads a JSON string from preferences under the application context. parseConfig turns that
 * string into a map through JsonUtils and wraps it in a MapConfiguration. The parse methods map
 * strings to integer codes through the ScreenPrivacyRules tables and fall back to 0 or a caller
 * default when the value is empty or unknown.
 */
package app.locale;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import app.config.Config;
import app.config.EmptyConfiguration;
import app.config.MapConfiguration;
import app.agent.AppContextHolder;
import app.monitor.ScreenPrivacyRules;
import app.errors.HookException;
import logging.Logger;
import logging.LoggerFactory;

public class MaskingConfig {
    public static final Logger LOG = LoggerFactory.getLogger(MaskingConfig.class);
    public static final MaskingConfig INSTANCE = new MaskingConfig();

    public static MaskingConfig getInstance() {
        return INSTANCE;
    }

    public boolean isTrueFlag(Object value) {
        return isTrueValue(value);
    }

    public boolean isTrue(Object value) {
        return isTrueValue(value);
    }

    public final boolean isTrueValue(Object value) {
        // Only a Boolean TRUE counts; the string "true" or a non-zero number gives false.
        return Boolean.TRUE.equals(value);
    }

    public int readMaskingMode(Config config) {
        Object value = config.getValue("mode");
        LOG.log('d', "DefaultMaskingMode = %s", value);
        // String.valueOf turns a missing value into the text "null", which is not empty, so it
        // goes through the table lookup and normally ends at the default 2.
        return parseMaskingMode(String.valueOf(value), 2);
    }
    
    public double toDouble(Object value, double defaultValue) {
        // Only a boxed Double passes; an Integer or Float gets defaultValue.
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        return defaultValue;
    }

    public int parseMaskStrategy(String value) {
        if (TextUtils.isEmpty(value)) {
            LOG.log('w', "Failed to getMaskStrategy with empty value");
            return 0;
        } else {
            // The cast requires the table to hold Integer values.
            Integer strategy = (Integer) ScreenPrivacyRules.typeCodes.get(value);
            if (strategy == null) {
                LOG.log('w', "Failed to getMaskStrategy with %s value", value);
                return 0;
            }
            return strategy;
        }
    }

    public int parseMaskingMode(String value, int defaultMode) {
        if (TextUtils.isEmpty(value)) {
            LOG.log('w', "Failed to getMaskingMode with empty value");
            return defaultMode;
        } else {
            Integer mode = (Integer) ScreenPrivacyRules.featureLevels.get(value);
            if (mode == null) {
                LOG.log('w', "Failed to getMaskingMode with %s value", value);
                return defaultMode;
            }
            return mode;
        }
    }

    public final Config parseConfig(String data) {
        Map<String, Object> map = JsonUtils.parseJsonToMap(data);
        JsonUtils.parseNestedJsonValues(map);
        return new MapConfiguration(map, 1);
    }

    public Config loadStoredConfig() {
        try {
            Context context = AppContextHolder.getContext();
            // Prefers the application context when there is one.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            LOG.log('i', "Creating user configuration from storage");
            ConfigPreferences pref = new ConfigPreferences(context);
            String data = pref.getString("clarisite_configuration");
            if (!TextUtils.isEmpty(data)) {
                return parseConfig(data);
            } else {
                LOG.log('w', "No Configuration on preference storage");
            }
        } catch (Exception e) {
            // any failure while reading, including a missing context, is reported as a missing context
            LOG.log('w', "Context not found");
            throw new HookException("Load configuration from storage - Context not found");
        }
        // Reached when the stored string is empty or absent; returns the shared empty
        // configuration rather than null.
        return EmptyConfiguration.getInstance();
    }

    public String maskModeName(int mode) {
        Map<Integer, String> levelMap = ScreenPrivacyRules.levelNames;
        // Modes missing from the table fall back to the name "input".
        String level = "input";
        if (levelMap.containsKey(mode)) {
            level = levelMap.get(mode);
        }
        return level;
    }
}
