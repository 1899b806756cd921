package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import agent.transport.AgentConfig;
import agent.transport.EventBatcher;
import agent.transport.ServiceMetadataStore;
import agent.transport.ServiceSessionManager;
import app.config.EncryptedConfiguration;
import app.config.FeatureCapabilities;
import app.config.MapConfiguration;
import app.config.RecordPolicy;
import app.device.DomInfoProvider;
import app.deviceinfo.DeviceInfo;
import app.event.BatchSizePolicy;
import app.event.Event;
import app.event.EventImpl;
import app.event.EventRecord;
import app.event.EventSource;
import app.event.MemoryEventQueue;
import app.event.SessionSynchronizer;
import app.locale.BatteryMonitor;
import app.metrics.DeviceStateChecker;
import app.metrics.ScreenNameTracker;
import app.monitor.LightModeController;
import app.monitor.MaskPropertyBuilder;
import app.monitor.ScreenPrivacyRules;
import app.navigation.ServiceLocator;
import app.navigation.ViewStateSource;
import app.reports.Encryptor;
import app.reports.ReportStore;
import app.reports.ReportStoreFactory;
import app.scheduler.ScheduledTaskManager;
import app.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every test builds a fresh queue through queue(...) with batch reporting turned off in the
 * feature set.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBatchManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomInfoProvider sessionIds = new DomInfoProvider();
    private final ScheduledTaskManager scheduler = new ScheduledTaskManager();
    private final SessionSynchronizer pending = new SessionSynchronizer();

    /**
     * Config arrives as alternating key and value; an odd count fails on config[i + 1], and every
     * key must be a String.
     */
    private EventBatchManager queue(Object... config) {
        // The locator answers only the three keys put here; any other key gets null from the map.
        final Map<Integer, Object> services = new HashMap<>();
        services.put(6, context);
        services.put(20, EncryptedConfiguration.getInstance());
        services.put(22, sessionIds);
        DeviceInfo deviceInfo = new DeviceInfo();
        FeatureCapabilities features = new FeatureCapabilities();
        features.applyConfig(new MapConfiguration(Collections.singletonMap("features",
                (Object) Collections.singletonMap("batchReporting", false)), 0));
        LightModeController noLightMode = () -> true;
        MaskPropertyBuilder sender = new MaskPropertyBuilder() {
            public LightModeController build(boolean flag) { return noLightMode; }
            public LightModeController buildServiceLoader(List parts, boolean flag) { return noLightMode; }
            public LightModeController build() { return noLightMode; }
        };
        EventBatchManager queue = new EventBatchManager(context, () -> ViewStateSource.ViewType.Foreground,
                new MemoryEventQueue(), new RecordPolicy(deviceInfo), pending, sender, scheduler,
                AgentConfig.create(new ServiceMetadataStore(context, Object.class, new HashMap()), sessionIds.getSessionId()), features,
                new DeviceStateChecker(new BatteryMonitor(context), deviceInfo, features), noLightMode,
                new ServiceSessionManager(context), services::get,
                new EventBatcher(EncryptedConfiguration.getInstance(), BatchSizePolicy.createForSdk(424288)));
        queue.onAgentStarted((ServiceLocator) services::get);
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < config.length; i += 2) {
            values.put((String) config[i], config[i + 1]);
        }
        // The same configuration goes to the synchronizer and to the queue.
        MapConfiguration configuration = new MapConfiguration(values, 0);
        pending.applyConfig(configuration);
        queue.applyConfig(configuration);
        // The crawler of the disk backup runs before the queue is used.
        scheduler.waitForTasks(5000, TaskScheduler.TaskType.Custom);
        return queue;
    }


    private EventRecord record(String text) {
        EventRecord record = new EventRecord();
        // The session id is used as the name, so rows written to disk are later found with
        // getBySession on that id.
        record.setName(sessionIds.getSessionId());
        record.setEventType(EventKind.userEvent);
        record.setActionType(ActionType.Tap);
        record.setText(text);
        record.setScreenNames(new ScreenNameTracker.ScreenNamesState("Home", null, "MainActivity"));
        record.setScreenRules(new ScreenPrivacyRules("Home", 0, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), false, 0, true, 1.0));
        return record;
    }

    private void addFromWorker(final EventBatchManager queue, final int count) throws Exception {
        // Off the main thread, where an overfull queue is trimmed.
        Thread worker = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                queue.addEvent(record("late " + i));
            }
        });
        worker.start();
        // Joining makes the worker's adds finish before the caller asserts on the queue.
        worker.join();
    }

    @Test
    public void batchesAreHandedOutOnceAndAFailedTailGoesBackToTheHead() {
        EventBatchManager queue = queue();
        for (int i = 0; i < 4; i++) {
            queue.addEvent(record("event " + i));
        }
        // A copy of the first batch, kept to compare with what comes back on retry.
        List<EventSource> batch = new ArrayList<>(queue.nextEventsBulk());
        assertEquals(4, batch.size());
        assertTrue(((Event) batch.get(0)).getDesc().contains("event 0"));
        // A batch is handed out only once; asking again before updateDispatchResult throws
        // IllegalStateException.
        try {
            queue.nextEventsBulk();
            fail("a second batch before the result");
        } catch (IllegalStateException expected) {
        }
        // A failed result for 2 of the 4 events: only events 2 and 3 come back in the next batch.
        queue.updateDispatchResult(false, 2, 0);
        List<EventSource> retry = queue.nextEventsBulk();
        assertEquals(batch.subList(2, 4), retry);
        queue.updateDispatchResult(true, 2, 10);
        // After a successful result nothing is left to send.
        assertTrue(queue.nextEventsBulk().isEmpty());
    }

    /** Queued events that failed to upload stay in memory; one more event then overfills it. */
    private void overfill(EventBatchManager queue) throws Exception {
        for (int i = 0; i < 12; i++) {
            queue.addEvent(record("event " + i));
        }
        // All 12 go out as one batch; the failed result with 0 keeps all 12 in memory, and the
        // worker adds the 13th.
        queue.nextEventsBulk();
        queue.updateDispatchResult(false, 0, 0);
        addFromWorker(queue, 1);
    }

    @Test
    public void anOverfullQueueGoesToDiskEncryptedAndComesBackAfterAnUpload() throws Exception {
        // Both limits at 1 KB, so 13 events are more than the queue holds.
        EventBatchManager queue = queue("maxDataSizeKBInEventsQueue", 1, "maxStoreActionSizeKB", 1);
        overfill(queue);
        ReportStore store = new ReportStoreFactory(context).createStore();
        Collection<Event> rows = store.getBySession(sessionIds.getSessionId());
        Encryptor storage = EncryptedConfiguration.getInstance().getPayloadPair().second;
        for (Event row : rows) {
            assertTrue(row.isEncrypted());
            assertTrue(new JSONObject(storage.decryptToString(row.getMetadataPayload())).getString("text")
                    .matches("(event|late) .*"));
        }
        int stored = rows.size();
        // Each of the 13 events is either on disk or still queued, never both.
        assertEquals(13 - stored, queue.eventStore.size());

        // Once an upload succeeds and the queue has room, stored events come back, 15 at most.
        queue.maxQueueSizeBytes = 1000000;
        queue.updateDispatchResult(true, queue.nextEventsBulk().size(), 10);
        assertEquals(stored, queue.eventStore.size());
        // With every row read back, getBySession gives null, not an empty collection.
        assertNull(store.getBySession(sessionIds.getSessionId()));

        // Without disk backup an overfull queue drops its oldest events instead.
        EventBatchManager noBackup = queue("maxDataSizeKBInEventsQueue", 1, "maxStoreActionSizeKB", 1, "diskBackup", false);
        overfill(noBackup);
        // The store is already empty from the step above, so this proves nothing was written with
        // diskBackup off.
        assertTrue(store.isEmpty());
        assertTrue(noBackup.eventStore.size() < 13);
    }

    @Test
    public void storedEventsOfEarlierSessionsAreCrawledBackIntoTheQueue() {
        ReportStore store = new ReportStoreFactory(context).createStore();
        List<Event> old = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            old.add(new EventImpl("old-session", EventKind.userEvent, UUID.randomUUID(), "{}", null, null, null));
        }
        // Twenty rows of another session, more than the 15 restored after an upload; the crawl at
        // start brings back all of them.
        assertEquals(20, store.write(old));
        EventBatchManager queue = queue();
        assertEquals(20, queue.eventStore.size());
        assertTrue(store.isEmpty());
    }
}
