package app.config;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events.ActionType;
import app.locale.JsonUtils;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Holds the configuration in force and hands each new one to its subscribers. The configuration
 * is static, so every manager in the process sees the last one loaded.
 */
public class SessionConfigManager {

    private static final Logger log = LoggerFactory.getLogger(SessionConfigManager.class);
    /**
     * One generator is shared by every draw in the process.
     */
    private static final Random random = new Random();
    /**
     * Static and volatile, so a load through any manager replaces the configuration for all of
     * them, and other threads see it at once.
     */
    private static volatile Config current;

    /**
     * Copy-on-write, so subscribers can be added or removed while a notification runs. A running
     * loop keeps the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<ConfigSubscriber> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ConfigSubscriber listener) {
        listeners.add(listener);
    }

    /** Adds a subscriber that gets each configuration before the others. */
    public void addListenerFirst(ConfigSubscriber listener) {
        // Index 0 puts it ahead of every subscriber added before it.
        listeners.add(0, listener);
    }

    public void removeListener(ConfigSubscriber listener) {
        listeners.remove(listener);
    }

    /** The configuration in force, empty before one is loaded. */
    public static Config getConfig() {
        // Read once into a local, so the null check and the return see the same configuration.
        Config config = current;
        return config != null ? config : EmptyConfiguration.getInstance();
    }

    public Map getRawConfig() {
        return getConfig().toMap();
    }

    /**
     * Parses the JSON, makes it the configuration in force and notifies the subscribers.
     * @return false when the JSON is not a configuration
     */
    public boolean loadConfig(String json, int source) {
        Map<String, Object> values;
        try {
            values = JsonUtils.parseJsonToMap(json);
        } catch (Exception e) {
            log.log('e', "Bad configuration: %s", e.getMessage());
            // On a parse failure the configuration in force and the subscribers stay as they were.
            return false;
        }
        // Set before notifying, so a subscriber that calls getConfig during applyConfig sees the
        // new configuration.
        current = new MapConfiguration(values, source);
        notifyListeners(current);
        return true;
    }

    /**
     * Merges the JSON over the base configuration, section by section. With hardening, the base's
     * sensitiveData rules stay as they are. JSON that cannot be parsed is returned unchanged, so
     * that loading it fails.
     */
    public String transformConfig(Config base, String json, boolean sensitiveDataHardening) {
        Map<String, Object> merged = base != null ? base.toMap() : new HashMap<String, Object>();
        // Null or empty JSON leaves the base as it is, only reserialized.
        if (!TextUtils.isEmpty(json)) {
            try {
                merge(merged, JsonUtils.parseJsonToMap(json));
            } catch (Exception e) {
                return json;
            }
        }
        // Applied after the merge, so nothing in the JSON, nested keys included, can change the
        // base's sensitiveData.
        if (sensitiveDataHardening && base != null && base.contains("sensitiveData")) {
            merged.put("sensitiveData", base.getValue("sensitiveData"));
        }
        return JsonUtils.toJsonString(merged, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> overlay) {
        for (Map.Entry<String, Object> entry : overlay.entrySet()) {
            Object old = into.get(entry.getKey());
            // Maps on both sides merge key by key. Any other pair, lists and nulls included, is
            // replaced by the overlay value. Example: {"a":{"x":1,"y":2}} under {"a":{"y":3}}
            // gives {"a":{"x":1,"y":3}}.
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Hands the configuration to each subscriber whose keys hold its key. */
    public void notifyListeners(Config config) {
        for (ConfigSubscriber listener : listeners) {
            // Subscribers whose keys do not hold the configuration's key are skipped.
            if (listener.getKeys().contains(config.getKey())) {
                listener.applyConfig(config);
            }
        }
    }

    /** A uniform draw from 0 to 99, for sampling ratios given in percent. */
    public static int randomPercent() {
        // Gives 0 to 99, so "draw < percent" holds for exactly percent values out of 100.
        return random.nextInt(100);
    }

    /** The actions named in the configuration; unknown names are left out. */
    public static Collection<ActionType> toEventSet(Collection names) {
        Set<ActionType> actions = EnumSet.noneOf(ActionType.class);
        for (Object name : names) {
            // Names with no entry are skipped. The EnumSet drops repeats and iterates in
            // declaration order.
            ActionType action = (ActionType) ActionType.byName.get(name);
            if (action != null) {
                actions.add(action);
            }
        }
        return actions;
    }
}
