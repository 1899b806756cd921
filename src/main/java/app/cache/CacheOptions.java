/*
 * Maps cache options to chosen values and feeds every pair into a MessageDigest through each
 * option's updater, so option sets can be compared by digest as well as by equals. A lookup for an
 * option that was never put falls back to the option's own default value.
 */
package app.cache;

import java.security.MessageDigest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

public final class CacheOptions implements Digestible {
    private final ArrayMap<CacheOption, Object> values = new CachedHashCodeArrayMap<>();

    private static void updateDigest(@NonNull CacheOption key, @Nullable Object value, @NonNull MessageDigest digest) {
        key.update(value, digest);
    }

    @Override
    public void update(@NonNull MessageDigest digest) {
        for (int i = 0; i < values.size(); i++) {
            CacheOption option = values.keyAt(i);
            updateDigest(option, values.valueAt(i), digest);
        }
    }

    @Nullable
    public Object get(@NonNull CacheOption option) {
        // containsKey is checked first so that an explicit null stored for an option is returned
        // instead of the default.
        return values.containsKey(option) ? values.get(option) : option.getValue();
    }

    public void putAll(@NonNull CacheOptions other) {
        // Entries from other overwrite entries here whose options share the same key.
        values.putAll((SimpleArrayMap<CacheOption, Object>) other.values);
    }

    @NonNull
    public CacheOptions put(@NonNull CacheOption option, @Nullable Object value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CacheOptions) {
            CacheOptions other = (CacheOptions) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + values + '}';
    }
}
