package app.cache;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * A Glide cache key whose bytes are fed to the disk cache digest through update().
 */
public interface Digestible extends Key {
    void update(MessageDigest digest);

    /**
     * Glide hashes keys through this, so implementations only need update to add their bytes.
     */
    @Override
    default void updateDiskCacheKey(MessageDigest digest) {
        update(digest);
    }
}
