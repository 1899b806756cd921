package agent.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import collection.CollectionServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.EncryptedConfiguration;
import app.config.MapConfiguration;
import app.event.BatchSizePolicy;
import app.event.Event;
import app.event.EventImpl;
import app.event.EventSource;
import app.event.VisualPayload;
import app.events.EventKind;
import app.scheduler.TaskScheduler;
import errors.InvalidCertificateException;
import http.HttpRequest;
import http.HttpResponse;

/** The configuration fetch and the packing of events into batch items. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchAndBatchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** The fetches scheduled and not run yet. */
    private final List<Runnable> scheduled = new ArrayList<>();
    /**
     * A scheduler that only records the tasks given to scheduleOnce and returns null for every
     * call. Fetches therefore run only when runScheduled runs them.
     */
    private final TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {TaskScheduler.class}, (proxy, method, args) -> {
                if (method.getName().equals("scheduleOnce")) {
                    scheduled.add((Runnable) args[0]);
                }
                return null;
            });
    private boolean fetched;
    private String result;
    private Throwable failure;
    private final ConfigFetcher.FetchCallback callback = new ConfigFetcher.FetchCallback() {
        @Override
        public void onFetchCompleted(boolean ok, String text) {
            fetched = ok;
            result = text;
        }

        @Override
        public void onFetchFailed(Throwable t) {
            failure = t;
        }
    };

    private Uploader uploader(String configUrl, BaseTransport transport) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("applicationConfigUrl", configUrl);
        AgentConfig state = AgentConfig.create(new ServiceMetadataStore(context, UploadService.class, metadata), "s");
        return new Uploader(state, new ServiceSessionManager(context), transport);
    }

    private void runScheduled() {
        // Runs the tasks in the order they were scheduled.
        Runnable next = scheduled.remove(0);
        next.run();
    }

    @Test
    public void fetchAnswersWithTheConfigurationTheStatusOrTheNetworkError() throws Exception {
        CollectionServer server = new CollectionServer(0, "{\"monitorSession\":true}");
        server.start();
        try {
            ConfigFetcher fetcher = new ConfigFetcher(scheduler, null, null);
            Uploader uploader = uploader(server.url("/config?app=1"), new BaseTransport());
            fetcher.fetch(callback, uploader);
            // The first fetch is scheduled but has not run yet, so a second fetch is rejected.
            try {
                fetcher.fetch(callback, uploader);
                fail("a second fetch while one is under way");
            } catch (RejectedExecutionException expected) {
            }
            runScheduled();
            assertTrue(fetched);
            assertEquals("{\"monitorSession\":true}", result);

            // From the first request on, the server answers 404.
            server.failAfter(0, 404);
            fetcher.fetch(callback, uploader);
            runScheduled();
            assertFalse(fetched);
            // A failed status arrives as ok false, with the status line as the text.
            assertEquals("404 Not Found", result);
        } finally {
            server.stop();
        }

        // The server is stopped by now, so the connection is refused. That is reported through
        // onFetchCompleted, not onFetchFailed.
        ConfigFetcher fetcher = new ConfigFetcher(scheduler, null, null);
        fetcher.fetch(callback, uploader(server.url("/config"), new BaseTransport()));
        runScheduled();
        assertFalse("a refused connection is not fetched", fetched);
        assertNotNull(result);
        assertEquals(null, failure);
    }

    @Test
    public void anUntrustedConfigurationServerRunsTheBreachListener() {
        final AtomicInteger breaches = new AtomicInteger();
        // The second argument is the breach listener; here it counts its runs.
        ConfigFetcher fetcher = new ConfigFetcher(scheduler, breaches::incrementAndGet, null);
        final InvalidCertificateException untrusted = new InvalidCertificateException("pin");
        fetcher.fetch(callback, uploader("http://127.0.0.1:1/config", new BaseTransport() {
            @Override
            public HttpResponse execute(HttpRequest request) {
                // A certificate failure runs the breach listener once and passes this same
                // exception to onFetchFailed.
                throw untrusted;
            }
        }));
        runScheduled();
        assertEquals(1, breaches.get());
        assertSame(untrusted, failure);
        assertEquals(null, result);
    }

    private static EventImpl event(int n, VisualPayload snapshot) {
        return new EventImpl("s", EventKind.userEvent, UUID.randomUUID(), "{\"n\":" + n + "}", snapshot, null, null);
    }

    @Test
    public void plainEventsArePackedWithinTheSizeLimitAndSnapshotsTravelAlone() throws Exception {
        List<EventSource> events = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            events.add(event(i, null));
        }
        EventImpl withSnapshot = event(3, new VisualPayload(new byte[] {1}, 1));
        events.add(withSnapshot);
        events.add(event(4, null));
        // The digits 0 to 4 give the plain events equal sizes, so a limit of 2 * oneEvent holds
        // two of them.
        int oneEvent = events.get(0).getSize();
        EventBatcher batcher = new EventBatcher(EncryptedConfiguration.getInstance(),
                BatchSizePolicy.createForSdk(2 * oneEvent));

        // Expected: events 0 and 1 packed together, 2 alone, the snapshot event unchanged, then 4
        // alone. The snapshot breaks the run.
        List<EventSource> items = new ArrayList<>(batcher.batch(events));

        assertEquals(4, items.size());
        Event firstPack = (Event) items.get(0);
        assertEquals(2, firstPack.getBatchCount());
        assertEquals("{\"n\":1}", new JSONArray(firstPack.getDesc()).getString(1));
        // A one-event rest keeps its own desc and is not wrapped in an array.
        assertEquals("the rest of the run, alone", "{\"n\":2}", ((Event) items.get(1)).getDesc());
        assertSame(withSnapshot, items.get(2));
        assertEquals("{\"n\":4}", ((Event) items.get(3)).getDesc());

        // The limit can be raised at run time through configuration; 424288 bytes is far above
        // three events.
        batcher.applyConfig(new MapConfiguration(Collections.<String, Object>singletonMap(
                "eventsBatchSizeLimitBytes", 424288), 0));
        Iterator<EventSource> packed = batcher.batch(new ArrayList<>(events.subList(0, 3))).iterator();
        assertEquals("a larger configured limit takes the whole run", 3, ((Event) packed.next()).getBatchCount());
        assertFalse(packed.hasNext());
    }
}
