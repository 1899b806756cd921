package app.event;

import app.events.EventKind;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Device data recorded with earlier events, one bucket per event kind, so a later event can take
 * the data recorded closest to its own time.
 */
public class MetricsCache {

    /**
     * Per kind, entries are sorted by time; a second store at the same time replaces the first.
     */
    private final Map<EventKind, TreeMap<Long, Map<String, ?>>> buckets = new EnumMap<>(EventKind.class);

    public synchronized void store(EventKind bucket, Map<String, ?> data, long time) {
        TreeMap<Long, Map<String, ?>> entries = buckets.get(bucket);
        if (entries == null) {
            entries = new TreeMap<>();
            buckets.put(bucket, entries);
        }
        entries.put(time, data);
    }

    /** The data stored nearest to time, or null when the bucket is empty. */
    public synchronized Map<String, ?> findClosest(EventKind bucket, long time) {
        TreeMap<Long, Map<String, ?>> entries = buckets.get(bucket);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        Long before = entries.floorKey(time);
        Long after = entries.ceilingKey(time);
        // There is no entry at or before time, so the next later one is nearest.
        if (before == null) {
            return entries.get(after);
        }
        // Ties go to the earlier entry: with entries at 100 and 200, time 150 returns the one at
        // 100.
        if (after == null || time - before <= after - time) {
            return entries.get(before);
        }
        return entries.get(after);
    }
}
