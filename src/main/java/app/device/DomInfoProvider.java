package app.device;

import app.events.EventKind;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Source of the current session id and of its hash. After {@link #reset()} the next read starts a
 * new session id.
 */
public class DomInfoProvider {

    /**
     * Guarded by this object's lock. Null means no id since the last reset.
     */
    private String sessionId;

    public synchronized void reset() {
        sessionId = null;
    }

    public synchronized String getSessionId() {
        // Made on first read, so between resets every caller gets the same id.
        return sessionId != null ? sessionId : generateSessionId();
    }

    /** The current session id, or null when none was made since the last reset. */
    public synchronized String getCachedSessionId() {
        return sessionId;
    }

    /**
     * Public, and replaces the current id even without a reset.
     */
    public synchronized String generateSessionId() {
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    /** Hex SHA-256 of the session id. */
    public String getSessionHash() {
        try {
            // Goes through getSessionId, so it starts an id when there is none. SHA-256 gives 32
            // bytes, which become 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getSessionId().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // A Byte formats as unsigned with two digits: -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The kind of the events this provider describes: web page (DOM) events. */
    public EventKind getEventType() {
        return EventKind.domEvent;
    }
}
