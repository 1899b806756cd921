package app.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.events.ActionType;
import app.events.AppContext;
import app.events.AppContextImpl;
import app.events.EventKind;
import app.events.ViewEventInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventModelTest {

    @Before
    public void resetCounters() {
        // Event numbers and the snapshot switch are static; resetting starts each test at number 1
        // with snapshots on.
        EventImpl.resetCounters();
    }

    private static EventImpl event(String desc, int snapshotBytes) {
        // The buffer is three bytes longer than snapshotBytes, so the payload size must come from
        // the second argument, not the array length.
        VisualPayload snapshot = snapshotBytes == 0 ? null : new VisualPayload(new byte[snapshotBytes + 3], snapshotBytes);
        return new EventImpl("session-1", EventKind.userEvent, UUID.randomUUID(), desc, snapshot, "key-1", "hash-1");
    }

    private static EventImpl roundTrip(EventImpl event) {
        Parcel parcel = Parcel.obtain();
        new ParcelableEvent(event).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The read starts from position 0, where the write began.
        EventImpl read = (EventImpl) ParcelableEvent.CREATOR.createFromParcel(parcel).getEvent();
        parcel.recycle();
        return read;
    }

    @Test
    public void eventsFromRecordsAreNumberedSizedAndLoseSnapshotsOnceTheyAreOff() {
        EventImpl first = event("{\"a\":1}", 10);
        EventImpl second = event("{}", 0);
        assertEquals(1, first.getEventNumber());
        assertEquals(2, second.getEventNumber());
        // Size is the description's UTF-8 bytes plus the snapshot size: {"a":1} is 7 bytes, plus
        // 10 gives 17.
        assertEquals(7 + 10, first.getSize());
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), first.getMetadataPayload());
        assertFalse(first.isEncrypted());

        first.clearVisualPayload();
        first.commitModelData();
        // After clearing and committing, only the 7 description bytes count.
        assertEquals(7, first.getSize());

        EventImpl.disableVisualPayloads();
        // Once snapshots are off, new events drop the snapshot they are given.
        assertNull(event("{}", 10).getVisualPayload());
        EventImpl.resetCounters();
        // resetCounters restarts numbering at 1 and turns snapshots back on.
        EventImpl afterRestart = event("{}", 10);
        assertEquals(1, afterRestart.getEventNumber());
        assertEquals(10, afterRestart.getVisualPayload().getSize());
    }

    @Test
    public void anEventSurvivesTheParcelToTheUploadService() throws Exception {
        EventImpl plain = roundTrip(event("{\"name\":\"tap\"}", 4));
        assertEquals("{\"name\":\"tap\"}", plain.getDesc());
        assertEquals(EventKind.userEvent, plain.getEventType());
        assertEquals("session-1", plain.getSessionId());
        assertEquals(1, plain.getEventNumber());
        assertEquals("key-1", plain.getEncryption());
        assertEquals("hash-1", plain.getIntegrationId());
        // Only the 4 used bytes of the 7-byte buffer cross the parcel.
        assertEquals(4, plain.getVisualPayload().getPayload().length);
        assertFalse(plain.isEncrypted());

        byte[] stored = {9, 8, 7};
        // This constructor takes already stored bytes with the encrypted flag set; after the
        // parcel the bytes come back unchanged and no description is rebuilt.
        EventImpl row = new EventImpl("s", EventKind.crashReport, stored, null, 5, "storage-2", "c", "g", 3,
                "i", true, new int[] {1, 2});
        EventImpl read = roundTrip(row);
        assertTrue(read.isEncrypted());
        assertNull(read.getDesc());
        assertArrayEquals(stored, read.getMetadataPayload());
        assertEquals(EventKind.crashReport, read.getEventType());
        assertEquals("storage-2", read.getStorageKey());
        assertEquals(3, read.getBatchCount());
        assertArrayEquals(new int[] {1, 2}, read.getSendStates());
        assertNull(read.getVisualPayload());
    }

    @Test
    public void queueHandsOutBatchesByBytesAndTakesFailedOnesBackAtItsHead() {
        MemoryEventQueue queue = new MemoryEventQueue();
        EventImpl a = event("aaaa", 0);
        EventImpl b = event("bbbb", 0);
        EventImpl c = event("cccccccccccc", 0);
        queue.enqueueAll(Arrays.<EventSource>asList(a, b, c));
        // 4 + 4 + 12 = 20 bytes.
        assertEquals(20, queue.getTotalSize());

        SizePolicy eightBytes = BatchSizePolicy.createForSdk(8);
        // An 8-byte limit: a and b fill it exactly.
        List<EventSource> batch = queue.takeBatch(eightBytes);
        assertEquals(Arrays.<EventSource>asList(a, b), batch);
        // c alone is 12 bytes, over the limit, yet it comes out as a batch of one rather than
        // blocking the queue.
        assertEquals(Collections.<EventSource>singletonList(c), queue.takeBatch(eightBytes));
        assertEquals(0, queue.size());

        queue.enqueue(c);
        // The failed batch goes back ahead of c, which was enqueued after it was taken.
        assertTrue(queue.requeueBatch(batch));
        List<EventSource> all = new ArrayList<>();
        // A limit of Integer.MAX_VALUE drains everything in queue order.
        queue.drainTo(all, BatchSizePolicy.createForSdk(Integer.MAX_VALUE));
        assertEquals(Arrays.<EventSource>asList(a, b, c), all);
    }

    @Test
    public void synchronizerHandsOverItsRecordsAndAllowsDiskOnceConfigured() {
        SessionSynchronizer synchronizer = new SessionSynchronizer();
        EventRecord record = new EventRecord();
        synchronizer.onEvent(record);
        assertEquals(1, synchronizer.getCount());
        List<EventRecord> out = new ArrayList<>();
        synchronizer.drainTo(out);
        assertEquals(Collections.singletonList(record), out);
        assertEquals(0, synchronizer.getCount());

        // Disk use stays off until a configuration is applied, even an empty one.
        assertFalse(synchronizer.isEnabled());
        synchronizer.applyConfig(new app.config.MapConfiguration(Collections.<String, Object>emptyMap(), 1));
        assertTrue(synchronizer.isEnabled());
    }

    @Test
    public void busDeliversSignalsWithTheirTypeOnlyWhileTheAgentRuns() {
        AppContextImpl bus = new AppContextImpl();
        final List<ViewEventInfo> got = new ArrayList<>();
        bus.addListener(new AppContext.Listener() {
            @Override
            public void onEvent(ViewEventInfo info) {
                got.add(info);
            }
        });
        // "early" arrives before the agent starts and "late" after it stops; both are dropped.
        bus.dispatchEvent(AppContext.EventType.Background, new ViewEventInfo("early"));
        bus.onAgentStarted(null);
        ViewEventInfo info = new ViewEventInfo("Crash");
        bus.dispatchEvent(AppContext.EventType.Error, info);
        bus.onAgentStopped();
        bus.dispatchEvent(AppContext.EventType.Background, new ViewEventInfo("late"));

        assertEquals(Collections.singletonList(info), got);
        // Dispatch stamps the given type onto the info it delivers.
        assertSame(AppContext.EventType.Error, info.eventType);
    }

    @Test
    public void cacheGivesTheDataRecordedNearestInTime() {
        MetricsCache cache = new MetricsCache();
        assertNull(cache.findClosest(EventKind.custom, 5));
        Map<String, ?> early = Collections.singletonMap("t", 10);
        Map<String, ?> late = Collections.singletonMap("t", 30);
        cache.store(EventKind.custom, early, 10);
        cache.store(EventKind.custom, late, 30);
        // 19 is 9 from 10 and 11 from 30, so the early entry wins; 21 is nearer 30.
        assertSame(early, cache.findClosest(EventKind.custom, 19));
        assertSame(late, cache.findClosest(EventKind.custom, 21));
        // Lookups are per kind; data stored for custom is not found under crashReport.
        assertNull(cache.findClosest(EventKind.crashReport, 21));
    }

    @Test
    public void aLabelGivesItsActionTypeAndChangesNoConstant() {
        assertSame(ActionType.Tap, ActionType.fromLabel("Tap"));
        // An unknown label maps to NonNative instead of failing or giving null.
        assertSame(ActionType.NonNative, ActionType.fromLabel("Pinch"));
        // NonNative still prints its own name, so fromLabel did not rename the constant.
        assertEquals("NonNative", ActionType.NonNative.toString());
    }
}
