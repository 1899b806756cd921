package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheOptionsTest {
    /**
     * The updater feeds the key bytes, then the value's decimal text, so a size of 30 adds "size"
     * then "30" to the digest.
     */
    private static final CacheOption SIZE = CacheOption.create("size", 10, (key, value, digest) -> {
        digest.update(key);
        digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    });

    @Test
    public void getPrefersExplicitValuesOverTheDefault() {
        CacheOptions options = new CacheOptions();
        assertEquals(10, options.get(SIZE));
        // An explicit null hides the default of 10.
        options.put(SIZE, null);
        assertNull(options.get(SIZE));
        // The explicit 20 from other replaces the null; afterwards both hold the same entries and
        // so compare equal.
        CacheOptions other = new CacheOptions().put(CacheOption.withValue("size", 1), 20);
        options.putAll(other);
        assertEquals(20, options.get(SIZE));
        assertEquals(other, options);
    }

    @Test
    public void digestCoversPutOptionsThroughTheirUpdaters() throws Exception {
        // The "plain" option has no updater, so only the size option reaches the digest, as the
        // expected hash shows.
        CacheOptions options = new CacheOptions().put(SIZE, 30).put(CacheOption.forKey("plain"), "x");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        options.update(digest);
        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        expected.update("size".getBytes(StandardCharsets.UTF_8));
        expected.update("30".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.digest(), digest.digest());
    }
}
