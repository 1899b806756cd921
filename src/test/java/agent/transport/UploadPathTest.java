package agent.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import collection.CollectionServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.FeatureCapabilities;
import app.config.MapConfiguration;
import app.event.EventImpl;
import app.event.EventSource;
import app.event.VisualPayload;
import app.events.EventKind;
import app.monitor.LightModeController;
import app.monitor.MaskPropertyBuilder;
import app.navigation.ViewStackManager;
import app.reports.ReportStore;
import app.reports.ReportStoreFactory;
import errors.InvalidCertificateException;
import http.HttpRequest;
import http.HttpResponse;
import upload.UploadResult;

/** Upload requests from the agent's side down to the collection server and back. */
@RunWith(RobolectricTestRunner.class)
public class UploadPathTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CollectionServer server;
    private AgentConfig state;

    @Before
    public void startServer() throws IOException {
        server = new CollectionServer(0, "{\"monitorSession\":true}");
        server.start();
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("url", server.url("/report"));
        metadata.put("applicationConfigUrl", server.url("/config"));
        metadata.put("appid", "app-1");
        state = AgentConfig.create(new ServiceMetadataStore(context, UploadService.class, metadata), "session-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<EventSource> events(int count, boolean withSnapshot) {
        List<EventSource> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            events.add(new EventImpl("session-1", EventKind.userEvent, UUID.randomUUID(), "{\"n\":" + i + "}",
                    withSnapshot ? new VisualPayload(new byte[] {1, 2, 3, 4}, 3) : null, null, null));
        }
        return events;
    }

    /** A transport that fails every request with the given exception. */
    private static BaseTransport failing(final RuntimeException e) {
        return new BaseTransport() {
            @Override
            public HttpResponse execute(HttpRequest request) {
                throw e;
            }
        };
    }

    @Test
    public void uploadStopsAtTheFirstRefusedEventAndTheTokensGoBackOut() throws Exception {
        ServiceSessionManager tokenSink = new ServiceSessionManager(context);
        Uploader uploader = new Uploader(state, tokenSink, new BaseTransport());
        // One request gets through, then the server answers 500.
        server.failAfter(1, 500);

        UploadResult result = uploader.upload(events(3, true));

        assertFalse(result.isSuccess());
        assertEquals("only the leading accepted event counts", 1, result.getCompletedEvents());
        assertTrue(result.getSize() > 0);
        // The refused request is not recorded, so only the first one is here.
        assertEquals(1, server.getReceived().size());
        JSONObject body = new JSONObject(server.getReceived().get(0).body);
        assertEquals("session-1", body.getString("session"));
        assertEquals("{\"n\":0}", body.getString("metadata"));
        assertEquals("AQID", body.getString("snapshot"));
        // Only the server's own token headers come back as tokens, not standard response headers.
        Map<String, String> tokens = tokenSink.getSessionTokens();
        assertEquals("t1", tokens.get("_token"));
        assertEquals("1", tokens.get("_cls_cfgver"));
        assertFalse("plain HTTP headers are no tokens", tokens.containsKey("Content-length")
                || tokens.containsKey("Date"));

        // Tokens put back into the state go out as request headers on the next upload.
        state.addTokens(tokens, true);
        // After this the next upload is accepted.
        server.failAfter(0, 0);
        assertTrue(uploader.upload(events(1, false)).isSuccess());
        assertEquals("t1", server.getReceived().get(1).headers.get("_token"));
    }

    @Test
    public void failedRequestsAreFailuresAndAnUntrustedServerIsABreach() {
        ServiceRequest request = new ServiceRequest(0, events(2, false));

        // A certificate failure in the transport becomes a security breach, not a plain failure.
        UploadResult breach = new ServiceSessionManager(context, HandlerRegistry.create(context,
                new Uploader(state, new ServiceSessionManager(context), failing(new InvalidCertificateException("pin")))))
                .executeRequest(request, state, null);
        assertFalse(breach.isSuccess());
        assertTrue(breach.isSecurityBreach());

        UploadResult failure = new ServiceSessionManager(context, HandlerRegistry.create(context,
                new Uploader(state, new ServiceSessionManager(context), failing(new IllegalStateException("boom")))))
                .executeRequest(request, state, null);
        // Any other runtime exception becomes the shared FAILURE result.
        assertSame(UploadResult.FAILURE, failure);
        assertFalse(failure.isSecurityBreach());

        ServiceSessionManager manager = new ServiceSessionManager(context);
        server.failAfter(0, 503);
        // Refused from the first event: nothing completed, and the message is the status line.
        UploadResult refused = manager.executeRequest(request, state, null);
        assertFalse(refused.isSuccess());
        assertEquals(0, refused.getCompletedEvents());
        assertEquals("503 Service Unavailable", refused.getMessage());
        assertFalse("a configuration fetch has no upload handler",
                manager.executeRequest(new ServiceRequest(2), state, null).isSuccess());
        assertTrue("nothing to send is no failure", manager.executeRequest(
                new ServiceRequest(5, Arrays.<EventSource>asList(null, null)), state, null).isSuccess());
        // The transport failures never reached the server, and a refused request is not recorded,
        // so the 503 leaves this list empty too.
        assertTrue(server.getReceived().isEmpty());
    }

    @Test
    public void storedEventsGoThroughTheUploadServiceAndOnlyTheSentOnesLeaveTheStore() throws Exception {
        ReportStore store = new ReportStoreFactory(context).createStore();
        List<Integer> ids = new ArrayList<>();
        store.write(events(3, true), ids);
        final AtomicReference<Bundle> reply = new AtomicReference<>();
        // The service is asked for only the first two of the three stored rows.
        Intent intent = new Intent(context, UploadService.class).putExtra("Request", 1)
                .putIntegerArrayListExtra("event_ids", new ArrayList<>(ids.subList(0, 2)))
                .putExtra("session", "session-1").putExtra("agentMetadata", state)
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        reply.set(data);
                    }
                });
        // The first row is accepted and the second is refused.
        server.failAfter(1, 500);

        // onHandleIntent is called directly, so the reply is set on this thread before the
        // asserts.
        Robolectric.buildService(UploadService.class, intent).create().get().onHandleIntent(intent);

        assertFalse(reply.get().getBoolean("result"));
        assertEquals(1, reply.get().getInt("completedEvents"));
        assertEquals("t1", reply.get().getBundle("token").getString("_token"));
        JSONObject row = new JSONObject(server.getReceived().get(0).body);
        assertTrue("rows go out as they are stored", row.getBoolean("encrypted"));
        // Rows carry their store id as the counter.
        assertEquals((int) ids.get(0), row.getInt("counter"));
        // Three were stored and one was sent. The refused row and the row never asked for both
        // stay.
        assertEquals("the unsent rows stay for the next try", 2, store.getBySession("session-1").size());
        store.clearAll();
    }

    @Test
    public void aTypeOneRequestWithoutEventIdsGetsAFailureReply() {
        final List<Bundle> replies = new ArrayList<>();
        Intent intent = new Intent(context, UploadService.class).putExtra("Request", 1)
                .putExtra("session", "session-1").putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        replies.add(data);
                    }
                });
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Without event ids, the reply is a failure with and without agentMetadata, and it always
        // echoes the request type 1.
        service.onHandleIntent(intent.putExtra("agentMetadata", state));
        assertEquals(2, replies.size());
        for (Bundle reply : replies) {
            assertFalse(reply.getBoolean("result"));
            assertEquals(1, reply.getInt("Request"));
        }
    }

    @Test
    public void sentEventsComeBackAsResultsAndANewConfigVersionAsksForAnUpdate() throws Exception {
        // without feature flags the requests go through the upload service
        assertTrue(new ServiceMetadataStore(context, UploadService.class, new HashMap()).createRequestFactory()
                instanceof IntentRequestFactory);
        FeatureCapabilities features = new FeatureCapabilities();
        features.applyConfig(new MapConfiguration(Collections.<String, Object>singletonMap("features",
                Collections.singletonMap("threadExecutor", true)), 0));
        final AtomicInteger updates = new AtomicInteger();
        // Only the no-argument build() is expected to be used. Its controller counts the
        // configuration updates asked for.
        MaskPropertyBuilder loaders = new MaskPropertyBuilder() {
            @Override
            public LightModeController build(boolean flag) {
                return null;
            }

            @Override
            public LightModeController buildServiceLoader(List parts, boolean flag) {
                return null;
            }

            @Override
            public LightModeController build() {
                return new LightModeController() {
                    @Override
                    public boolean execute() {
                        updates.incrementAndGet();
                        return true;
                    }
                };
            }
        };
        ViewStackManager settings = new ViewStackManager();
        // Tag "1" matches the config version the server sends at first, so the first send asks for
        // no update.
        settings.setCurrentTag("1");
        ServiceHandler handler = new ServiceHandler(context, state,
                new ServiceMetadataStore(context, UploadService.class, new HashMap(), features), loaders, settings, null);

        EventService.ValueReader first = send(handler, events(2, true));
        assertTrue(first.getBoolean("result"));
        assertEquals(2, first.getInt("completedEvents"));
        assertEquals(2, server.getReceived().size());
        // The state keeps the tokens of the last response.
        assertEquals("t2", state.getTokens().get("_token"));
        assertEquals("the current config version asks for nothing", 0, updates.get());

        // A changed configuration makes the server send a new version. That triggers one update,
        // and the version is dropped from the tokens.
        server.setConfig("{\"monitorSession\":false}");
        send(handler, events(1, false));
        assertEquals(1, updates.get());
        assertFalse("the version is taken out of the tokens", state.getTokens().containsKey("_cls_cfgver"));
        assertEquals("t2", server.getReceived().get(2).headers.get("_token"));
    }

    private static EventService.ValueReader send(ServiceHandler handler, List<EventSource> events)
            throws InterruptedException {
        // sendEvents answers through the callback, possibly on another thread, so the latch waits
        // up to 10 s for it.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<EventService.ValueReader> answer = new AtomicReference<>();
        handler.sendEvents(events, new EventService.ResultCallback() {
            @Override
            public void onSuccess(EventService.ValueReader reader) {
                answer.set(reader);
                done.countDown();
            }

            @Override
            public void onError(Throwable e) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Once the result has been delivered, none is held under id 0.
        assertFalse(handler.hasResult(0));
        return answer.get();
    }
}
