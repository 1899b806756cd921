/*
 * Describes one named cache option: a non-empty key that alone decides equality and hash code, an
 * optional default value, and an Updater that writes the key bytes and a chosen value into a
 * MessageDigest. Options built by forKey or withValue use a shared updater that leaves the digest
 * untouched.
 */
package app.cache;

import java.security.MessageDigest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Preconditions;

public final class CacheOption {
    private static final Updater DEFAULT_UPDATER = new Updater() {
        @Override
        public void update(byte[] key, Object value, MessageDigest digest) {
            // Leaves the digest unchanged.
        }
    };

    private final String key;
    private final Object value;
    private final Updater updater;
    @Nullable
    private volatile byte[] bytes;

    private CacheOption(@NonNull String key, @Nullable Object value, @NonNull Updater updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static CacheOption create(@NonNull String key, @Nullable Object value, @NonNull Updater updater) {
        return new CacheOption(key, value, updater);
    }

    @NonNull
    private static Updater emptyUpdater() {
        return DEFAULT_UPDATER;
    }

    private byte[] getBytes() {
        if (bytes == null) {
            bytes = key.getBytes(Digestible.CHARSET);
        }
        return bytes;
    }

    @NonNull
    public static CacheOption forKey(@NonNull String key) {
        return new CacheOption(key, null, emptyUpdater());
    }

    @NonNull
    public static CacheOption withValue(@NonNull String key, @Nullable Object value) {
        return new CacheOption(key, value, emptyUpdater());
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    /**
     * Only the key is compared, so two options with the same key but different defaults or
     * updaters are equal and replace each other as map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CacheOption) {
            CacheOption other = (CacheOption) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Passes the cached key bytes and the chosen value to the updater, which decides what, if
     * anything, enters the digest.
     */
    public void update(@Nullable Object obj, @NonNull MessageDigest digest) {
        updater.update(getBytes(), obj, digest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{key='" + key + '\'' + '}';
    }

    public interface Updater {
        void update(@NonNull byte[] key, @Nullable Object value, @NonNull MessageDigest digest);
    }
}
