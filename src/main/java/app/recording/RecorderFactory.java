package app.recording;

import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the event recorder of the agent.
 */
public final class RecorderFactory {

    private RecorderFactory() {
    }

    public static EventRecorder create() {
        return new TagRecorder();
    }

    /** Keeps the view tags weakly, so a tagged view can still be collected. */
    static final class TagRecorder implements EventRecorder {
        /**
         * WeakHashMap is not thread-safe, so every access goes through the synchronized methods.
         */
        private final Map<View, String> tags = new WeakHashMap<>();

        @Override
        public String hashText(View view) {
            // Also covers a null view.
            if (!(view instanceof TextView)) {
                return null;
            }
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                return null;
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Two hex digits per byte, with leading zeros, so the 32-byte SHA-256 digest
                    // gives 64 characters.
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this is not expected.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized boolean isTagged(View view) {
            // setViewTag never stores a null view, so a null view reads as untagged.
            return tags.containsKey(view);
        }

        @Override
        public synchronized void setViewTag(View view, String tag) {
            if (view != null) {
                tags.put(view, tag);
            }
        }
    }
}
