package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import agent.FlushHandler;
import app.capture.EventProcessor;
import app.config.Config;
import app.device.DomInfoProvider;
import app.events.AppContext;
import app.events.AppContextImpl;
import app.events.BatchSource;
import app.events.EventKind;
import app.events.FatalCrashHandler;
import app.events.ViewEventInfo;
import app.monitor.EventListener;
import app.scheduler.ScheduledTaskManager;
import app.scheduler.TaskScheduler;
import masking.Stage;
import masking.Stages;
import reporting.CustomEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    /**
     * Chains run on scheduler threads, so these lists are synchronized and result is volatile.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final List<EventRecord> queued = Collections.synchronizedList(new ArrayList<EventRecord>());
    private volatile EventProcessor.ProcessResult result = EventProcessor.ProcessResult.Processed;

    /**
     * Each chain records its name and event type, then returns the shared result, which decides
     * whether the record reaches the queue.
     */
    private EventProcessor chain(final String name) {
        return new EventProcessor() {
            @Override
            public ProcessResult process(EventRecord record, EventTypes.EventType type) {
                seen.add(name + ":" + type);
                return result;
            }
        };
    }

    private final BatchSource queue = new BatchSource() {
        public void addEvent(EventRecord record) { queued.add(record); }
        public void onApplicationTerminate(EventRecord crash) { seen.add("terminate"); queued.add(crash); }
        public List<EventSource> nextEventsBulk() { return null; }
        public Pair<List<EventSource>, Map<String, Object>> nextEventsPaired() { return null; }
        public void updateDispatchResult(boolean success, int handledCount, int durationMs) { }
        public boolean isBatchingEnabled() { return false; }
        public boolean flush(String storageName, FlushHandler.FlushCallback callback) { return false; }
        public Collection getKeys() { return Config.KEYS; }
        public void applyConfig(Config config) { }
    };

    private final Stage main = chain("main");
    private final Stage crash = chain("crash");
    private final Stage custom = chain("custom");
    /**
     * Custom events go through getFirst, Background through getStart and Error through getLast, as
     * the assertions below show.
     */
    private final Stages stages = new Stages() {
        public Stage getStart() { return main; }
        public Stage getEnd() { return null; }
        public Stage getLast() { return crash; }
        public Stage getFirst() { return custom; }
    };

    private final EventListener listener = new EventListener() {
        public void onEventStarted(EventRecord record) { seen.add("started"); }
        public void onEventEnded(EventRecord record, long took) { seen.add("ended"); }
    };

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and returns without failing; the assertions after
     * it catch a shortfall.
     */
    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
        }
    }

    private AppContextImpl startedBus(TaskScheduler scheduler, DomInfoProvider sessionIds) {
        AppContextImpl bus = new AppContextImpl();
        // Signals dispatched before onAgentStarted are dropped, so the bus is started first.
        bus.onAgentStarted(null);
        // No reference to the manager is kept; constructing it against the bus is enough for it to
        // receive signals.
        new EventManager(queue, stages, scheduler, sessionIds, bus, null, null,
                new FatalCrashHandler(null, scheduler), null, null, listener);
        return bus;
    }

    @Test
    public void signalsRunAsTasksThroughTheirChainsAndOnlyWholeChainsReachTheQueue() throws Exception {
        ScheduledTaskManager scheduler = new ScheduledTaskManager();
        DomInfoProvider sessionIds = new DomInfoProvider();
        AppContextImpl bus = startedBus(scheduler, sessionIds);

        new CustomEvent("checkout", bus, Collections.singletonMap("total", 3)).send();
        awaitSize(seen, 3);
        // "started" and "ended" come from the listener and wrap every chain run.
        assertEquals("[started, custom:Custom, ended]", seen.toString());
        EventRecord record = queued.get(0);
        assertEquals("checkout", record.getCustomName());
        assertEquals(3, record.getCustomData().get("total"));
        assertEquals(EventKind.custom, record.getEventType());
        // The record's name carries the session id from sessionIds.
        assertEquals(sessionIds.getSessionId(), record.getName());

        seen.clear();
        // Discard keeps the record out of the queue, though the listener still sees the run start
        // and end.
        result = EventProcessor.ProcessResult.Discard;
        bus.dispatchEvent(AppContext.EventType.Background, new ViewEventInfo("AppBackground"));
        awaitSize(seen, 3);
        assertEquals("[started, main:AppBackground, ended]", seen.toString());
        assertEquals(1, queued.size());

        // a record carries the moment of its signal as its time, and a left field its focus time
        result = EventProcessor.ProcessResult.Processed;
        long before = System.currentTimeMillis();
        ViewEventInfo focus = new ViewEventInfo("Focus");
        focus.putProperty("FocusTime", 1200L);
        bus.dispatchEvent(AppContext.EventType.ViewFocusedChanged, focus);
        awaitSize(queued, 2);
        assertEquals(1200L, queued.get(1).getTimestamp());
        assertTrue(queued.get(1).getDurationMs() >= before);
    }

    @Test
    public void aCrashRunsAtOnceThroughTheCrashChainWithWhatTheSignalCarries() {
        // With a null scheduler the crash runs on the calling thread, so the assertions need no
        // waiting.
        AppContextImpl bus = startedBus(null, new DomInfoProvider());
        Thread thread = new Thread("worker");
        ViewEventInfo info = new ViewEventInfo("Crash");
        IllegalStateException cause = new IllegalStateException("boom");
        info.putProperty("exception", cause);
        info.putProperty("isFatalException", false);
        info.putProperty("thread", thread);
        info.putProperty("crashTime", 42L);
        bus.dispatchEvent(AppContext.EventType.Error, info);

        // No "terminate" appears: a non-fatal crash reaches the queue through addEvent, not
        // onApplicationTerminate.
        assertEquals("[started, crash:Crash, ended]", seen.toString());
        EventRecord record = queued.get(0);
        assertSame(cause, record.getCrashCause());
        assertSame(thread, record.getCrashThread());
        assertEquals(42L, record.getCrashTime());
        assertEquals(EventKind.crashReport, record.getEventType());
        assertTrue(!record.isFatal());
    }
}
