package app.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;

import app.config.EncryptedConfiguration;
import app.config.MapConfiguration;
import app.event.Event;
import app.event.EventImpl;
import app.event.VisualPayload;
import app.events.EventKind;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ReportStore store(Context context, int maxBackupEvents) {
        Map<String, Object> values = new HashMap<>();
        values.put("maxBackupEvents", maxBackupEvents);
        // maxBackupEvents caps how many rows the store keeps before a write drops the oldest
        // dates.
        return new ReportStoreFactory(context, new MapConfiguration(values, 0)).createStore();
    }

    private static List<Event> events(String session, int count) {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each event gets its own description and group name, so a row read back can be
            // matched to its source by index. The snapshot buffer holds five bytes but its size is
            // 3.
            events.add(new EventImpl(session, EventKind.userEvent, UUID.randomUUID(), "{\"n\":" + i + "}",
                    new VisualPayload(new byte[] {1, 2, 3, 9, 9}, 3), "group-" + i, "hash"));
        }
        return events;
    }

    @Test
    public void eventsAreStoredEncryptedAndReadBackWithTheirAttributes() {
        ReportStore store = store(context, 500);
        List<Event> written = events("s1", 3);
        Collection<Integer> ids = new ArrayList<>();
        assertEquals(3, store.write(written, ids));
        assertEquals(Arrays.asList(written.get(0).getEventNumber(), written.get(1).getEventNumber(),
                written.get(2).getEventNumber()), new ArrayList<>(ids));

        // The payload pair holds the storage key (first) and the encryptor (second) that the store
        // used.
        Encryptor storage = EncryptedConfiguration.getInstance().getPayloadPair().second;
        // Rows come back in write order, and the loop below relies on it.
        List<Event> read = new ArrayList<>((Collection<Event>) store.getBySession("s1"));
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            Event row = read.get(i);
            Event original = written.get(i);
            assertTrue(row.isEncrypted());
            // The stored description differs from its plain UTF-8 bytes, so it was encrypted
            // rather than copied.
            assertFalse(Arrays.equals(original.getDesc().getBytes(StandardCharsets.UTF_8), row.getMetadataPayload()));
            assertEquals(original.getDesc(), storage.decryptToString(row.getMetadataPayload()));
            // The snapshot is trimmed to its size before it is encrypted.
            assertArrayEquals(new byte[] {1, 2, 3},
                    storage.decryptToString(row.getVisualPayload().getPayload()).getBytes(StandardCharsets.UTF_8));
            assertEquals(EncryptedConfiguration.getInstance().getPayloadPair().first, row.getStorageKey());
            assertEquals(EventKind.userEvent, row.getEventType());
            assertEquals(original.getCorrelationId(), row.getCorrelationId());
            // getEncryption returns the group name passed as the sixth constructor argument.
            assertEquals("group-" + i, row.getEncryption());
            assertEquals("hash", row.getIntegrationId());
            assertEquals(original.getEventNumber(), row.getEventNumber());
        }

        List<Integer> some = Arrays.asList(written.get(0).getEventNumber(), written.get(2).getEventNumber());
        assertEquals(2, ((Collection) store.getBySessionAndIds("s1", some)).size());
        assertTrue(store.deleteEvents(store.getBySessionAndIds("s1", some)));
        assertEquals(1, store.getBySession("s1").size());
        // read still holds the first row, which is already deleted, so deleting it again returns
        // false.
        assertFalse(store.deleteEvents(read.subList(0, 1)));
        assertEquals(Collections.singletonList("s1"), store.getAllSessions());
        assertTrue(store.clearAll());
        assertTrue(store.isEmpty());
        // After clearAll, a query for the session yields null rather than an empty result.
        assertNull(store.queryBySession("s1", 15));
        MatrixCursor none = new MatrixCursor(new String[] {"session"});
        // readEvents returns null for an empty cursor and closes the cursor it was given.
        assertNull(((ReportStoreFactory.SqliteReportStore) store).readEvents(none));
        assertTrue(none.isClosed());
    }

    @Test
    public void aDuplicateEndsTheWriteAndAFullStoreDropsItsOldestDates() {
        ReportStore store = store(context, 4);
        List<Event> first = events("s1", 3);
        List<Event> batch = new ArrayList<>(events("s1", 2));
        // The first event now appears twice, at positions 0 and 1.
        batch.add(1, batch.get(0));
        assertEquals(3, store.write(first));
        Collection<Integer> ids = new ArrayList<>();
        // 3 stored + 3 new > 4: the oldest date group goes, here all three rows written within the
        // second; then the second copy of the first event ends the batch.
        assertEquals(1, store.write(batch, ids));
        // Only the event before its duplicate is reported as written.
        assertEquals(Collections.singletonList(batch.get(0).getEventNumber()), new ArrayList<>(ids));
        assertEquals(1, store.getBySession("s1").size());
    }
}
