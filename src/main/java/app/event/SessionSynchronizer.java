package app.event;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.monitor.CountProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The agent's buffer of new records; writing to disk is allowed once a configuration arrived.
 */
public class SessionSynchronizer implements SessionListener, CountProvider, ConfigSubscriber {

    /**
     * Every access happens under this object's lock.
     */
    private final List<EventRecord> records = new ArrayList<>();
    private volatile boolean configured;
    /** Inactivity after which the next event starts a new session, in milliseconds. */
    private volatile long sessionTimeoutMs = 30 * 60 * 1000L;
    /**
     * Zero until the first call, so that call never reports an expired session.
     */
    private long lastActivity;

    @Override
    public synchronized void onEvent(EventRecord record) {
        records.add(record);
    }

    @Override
    public synchronized void drainTo(List<EventRecord> out) {
        out.addAll(records);
        records.clear();
    }

    @Override
    public synchronized int getCount() {
        return records.size();
    }

    /** Each call is activity: 1 when the one before it lies longer than the timeout back. */
    @Override
    public synchronized int getSessionState() {
        long now = System.currentTimeMillis();
        // With the default 30 minutes (1,800,000 ms), a call 1,800,001 ms after the previous one
        // returns 1.
        boolean expired = lastActivity != 0 && now - lastActivity > sessionTimeoutMs;
        lastActivity = now;
        return expired ? 1 : 0;
    }

    @Override
    public boolean isEnabled() {
        return configured;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        // A non-numeric value leaves the timeout unchanged; configured becomes true either way.
        Object timeout = config.getOrDefault("sessionTimeout", (Object) sessionTimeoutMs);
        if (timeout instanceof Number) {
            sessionTimeoutMs = ((Number) timeout).longValue();
        }
        configured = true;
    }
}
