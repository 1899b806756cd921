/*
 * Filters and cleans user custom events before they are recorded. process discards every event
 * while customEventsEnabled is off or when the event name is in the excluded set, both of which
 * applyConfig sets. Otherwise it sanitises the custom data and stores name, value and cleaned data
 * on the record as a TimerMetric. Sanitising recurses through collections and maps, keeps
 * supported values, turns other objects into their string form, and reports each dropped entry to
 * the diagnostics sink.
 */
package app.capture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.agent.KeyValueSink;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.deviceinfo.TimerMetric;
import app.event.EventRecord;
import app.event.EventTypes;
import logging.Logger;
import logging.LoggerFactory;

public class CustomEventFeature extends EventProcessor implements ConfigSubscriber {

    public final static Logger LOG = LoggerFactory.getLogger(CustomEventFeature.class);
    /**
     * Sentinel returned by sanitizeValue when toString failed or returned null, kept apart from a
     * plain null so callers log a parse error instead of a null-value error; both cases are
     * dropped.
     */
    public static final Object NULL_VALUE = new Object();
    public final KeyValueSink diagnostics;
    public boolean customEventsEnabled;
    /**
     * Event names excluded by configuration; starts as an empty set so process can run before the
     * first applyConfig.
     */
    public Collection blacklistedEvents;

    public CustomEventFeature(KeyValueSink diagnostics) {
        this.diagnostics = diagnostics;
        blacklistedEvents = Collections.emptySet();
    }

    @Override
    public ProcessResult process(EventRecord extras, EventTypes.EventType eventType) {
        String eventName = extras.getCustomName();
        LOG.log('d', "On User Custom event : name : %s", eventName);
        if (!customEventsEnabled) {
            LOG.log('d', "Custom events have been disabled by the server");
            return ProcessResult.Discard;
        }
        // Checked before the data is touched, so excluded events are discarded without sanitising
        // or diagnostics.
        if (blacklistedEvents.contains(eventName)) {
            LOG.log('w', "Discarding event %s as it is black listed by configuration", eventName);
            return ProcessResult.Discard;
        }
        Map eventParamMap = extras.getCustomData();
        // A null data map stays null and is passed to the TimerMetric as is; only a present map is
        // replaced by its sanitised copy.
        if (eventParamMap != null) {
            eventParamMap = sanitizeMap(eventParamMap);
        }
        extras.setContentInfo(new TimerMetric(extras.getCustomName(),
                extras.getCustomValue(),
                eventParamMap));
        return ProcessResult.Processed;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /**
     * Collections and maps are tested before isSupportedType on purpose: their classes usually
     * live in a java. package, which the package check would accept, leaving their contents
     * unsanitised. Anything else unsupported falls back to its string form.
     */
    public final Object sanitizeValue(String key, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            return sanitizeCollection(key, (Collection) value);
        }
        if (value instanceof Map) {
            return sanitizeMap((Map) value);
        }
        if (isSupportedType(value)) {
            return value;
        }
        String result = safeToString(value);
        if (result == null) {
            return NULL_VALUE;
        }
        return result;
    }

    /**
     * Builds a new list in iteration order. Dropped entries are skipped, but pos counts input
     * positions, so for key k and input [1, null, 2] the output is [1, 2] and the diagnostic key
     * is CustomEvent_Collection_k_1. Nested elements reuse the parent's key.
     */
    public final Collection sanitizeCollection(String key, Collection value) {
        Collection sanitizedCollection = new ArrayList();
        int pos = 0;
        for (Object object : (Collection) value) {
            Object val = sanitizeValue(key, object);
            if (val == null) {
                diagnostics.put(String.format(Locale.US, "CustomEvent_Collection_%s_%d", new Object[]{key, Integer.valueOf(pos)}),
                        String.format(Locale.US, "Error value on key: %s position %d is NULL! Discarding the entry", new Object[]{key, Integer.valueOf(pos)}));
            } else if (val != NULL_VALUE) {
                sanitizedCollection.add(val);
            } else {
                diagnostics.put(String.format(Locale.US, "CustomEvent_Collection_%s_%d", new Object[]{key, Integer.valueOf(pos)}),
                        String.format(Locale.US, "Error parsing CustomEvents value on key: %s position %d, discarding entry", new Object[]{key, Integer.valueOf(pos)}));
            }
            pos++;
        }
        return sanitizedCollection;
    }

    /**
     * Produces a new HashMap without the dropped entries; each key is cast to String and its value
     * is sanitised under that key. A diagnostic for key k is stored under
     * CustomEvent_Dictionary_k.
     */
    public final Map sanitizeMap(Map map) {
        Map sanitizedMap = new HashMap();

        for (Map.Entry<String, Object> pair : (Set<Map.Entry<String, Object>>) map.entrySet()) {
            String key = (String) pair.getKey();
            Object val = sanitizeValue(key, pair.getValue());
            if (val == null) {
                diagnostics.put(new StringBuilder().append("CustomEvent_Dictionary_")
                                .append(key)
                                .toString(),
                        String.format(Locale.US, "Error value on key: %s is NULL! Discarding the entry",
                                new Object[]{key}));
            } else if (val != NULL_VALUE) {
                sanitizedMap.put(key, val);
            } else {
                diagnostics.put(new StringBuilder().append("CustomEvent_Dictionary_")
                                .append(key)
                                .toString(),
                        String.format(Locale.US, "Error parsing CustomEvents value on key: %s, discarding entry",
                                new Object[]{key}));
            }
        }
        return sanitizedMap;
    }

    @Override
    public void applyConfig(Config config) {
        // Custom events stay enabled when the key is absent.
        customEventsEnabled = (Boolean) config.getOrDefault("customEventsEnabled", Boolean.TRUE);
        // The exclude list holds maps whose eventName is the name to block; entries without one
        // are ignored.
        Collection excludeConfig = config.getSection("events").getOrDefault("exclude", Collections.emptySet());
        Set excludedEvents = new HashSet();
        for (Map eventConf : (Collection<Map>) excludeConfig) {
            String eventName = (String) eventConf.get("eventName");
            if (eventName != null) {
                excludedEvents.add(eventName);
            }
        }
        // Each config replaces the whole exclude set rather than adding to it, so a config without
        // exclusions clears earlier ones.
        if (!excludedEvents.isEmpty()) {
            blacklistedEvents = excludedEvents;
        } else {
            blacklistedEvents = Collections.emptySet();
        }
    }

    /**
     * Besides the boxed primitives and String, any class in a java. package counts as supported.
     * If getPackage() returns null, the resulting NullPointerException is caught and the value is
     * treated as unsupported.
     */
    public final boolean isSupportedType(Object val) {
        try {
            if ((val instanceof Boolean)
                    || (val instanceof Byte)
                    || (val instanceof Character)
                    || (val instanceof Double)
                    || (val instanceof Float)
                    || (val instanceof Integer)
                    || (val instanceof Long)
                    || (val instanceof Short)
                    || (val instanceof String)
                    || val.getClass().getPackage().getName().startsWith("java.")) {
                return true;
            }
        } catch (Exception e) {
        }
        LOG.log('e', "Class %s is a custom unsupported class as event parameters", val.getClass().getSimpleName());
        return false;
    }

    /**
     * Returns null both when toString throws and when it returns null; sanitizeValue maps either
     * case to NULL_VALUE.
     */
    public final String safeToString(Object object) {
        try {
            return object.toString();
        } catch (Exception e) {
            LOG.logException('e', "Exception when attempting toString a param object", e);
            return null;
        }
    }

}
