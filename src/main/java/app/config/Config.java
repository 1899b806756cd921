package app.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recording configuration: a map read from JSON, where nested maps are sections and lists are
 * collections. Sections never come back null; a missing one is empty.
 */
public abstract class Config {

    /** What a configuration is, matched against the keys a subscriber returns. */
    public enum Key {
        ROOT
    }

    /** The keys of the one configuration every subscriber gets. */
    public static final Set<Key> KEYS = Collections.singleton(Key.ROOT);

    private final Map<String, Object> values;
    private final int source;

    /**
     * @param values the configuration's entries
     * @param source 0 for a fetched configuration, 1 for a local one, 2 for one the agent pushes
     */
    protected Config(Map<String, Object> values, int source) {
        // Kept as given, so setValue writes into the caller's map.
        this.values = values;
        this.source = source;
    }

    public Key getKey() {
        return Key.ROOT;
    }

    public int getSource() {
        return source;
    }

    /**
     * The value under a key, where a dotted key ("monitorMetrics.cpu") reads into sections, or null.
     */
    public Object getValue(String key) {
        Object value = values.get(key);
        // dot > 0 keeps a leading dot from naming an empty section.
        int dot = key.indexOf('.');
        // A literal key with a dot is found first; 'a.b.c' then reads b.c within section a, one
        // level per call.
        if (value == null && dot > 0) {
            value = getSection(key.substring(0, dot)).getValue(key.substring(dot + 1));
        }
        return value;
    }

    /**
     * The value under a key, or def when it is absent. A number comes back as the default's kind of
     * number (700 read with the default 700L is a Long); a value of another type fails at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(String key, T def) {
        Object value = getValue(key);
        // With a null or non-numeric default, a number comes back as stored.
        if (value instanceof Number && def instanceof Number) {
            Number number = (Number) value;
            if (def instanceof Integer) {
                // Narrowing: 2.9 read with the default 2 gives 2.
                value = number.intValue();
            } else if (def instanceof Long) {
                value = number.longValue();
            } else if (def instanceof Float) {
                value = number.floatValue();
            } else if (def instanceof Double) {
                value = number.doubleValue();
            }
        }
        return value != null ? (T) value : def;
    }

    /** The section under a key; empty when it is absent or not a section. */
    @SuppressWarnings("unchecked")
    public Config getSection(String key) {
        Object value = getValue(key);
        // The section keeps this configuration's source.
        return value instanceof Map ? new MapConfiguration((Map<String, Object>) value, source)
                : EmptyConfiguration.getInstance();
    }

    /** The sections listed under a key; empty when there are none. */
    @SuppressWarnings("unchecked")
    public Collection<Config> getConfigList(String key) {
        List<Config> list = new ArrayList<>();
        Object value = getValue(key);
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                // Items that are not maps are dropped without notice.
                if (item instanceof Map) {
                    list.add(new MapConfiguration((Map<String, Object>) item, source));
                }
            }
        }
        return list;
    }

    public boolean contains(String key) {
        // A key stored with null counts as absent.
        return getValue(key) != null;
    }

    public boolean isEmpty() {
        // Top-level entries only; a section counts as one.
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    /** A copy of the entries, sections and lists included, free to change. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return (Map<String, Object>) copy(values);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        // Only maps and lists are copied, into HashMap and ArrayList; other values, a Set
        // included, are shared.
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    public void setValue(String key, Object value) {
        // A dotted key is stored literally, not into a section, and getValue finds it before any
        // section path.
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
