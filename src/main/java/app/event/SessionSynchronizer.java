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

    private final List<EventRecord> records = new ArrayList<>();
    private volatile boolean configured;

    @Override
    public synchronized void onEvent(EventRecord record) {
        records.add(record);
    }

    @Override
    public synchronized void onItemsRemoved(List<EventRecord> out) {
        out.addAll(records);
        records.clear();
    }

    @Override
    public synchronized int getCount2() {
        return records.size();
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
        configured = true;
    }
}
