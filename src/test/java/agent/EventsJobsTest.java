package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import agent.transport.UploadService;
import app.config.EncryptedConfiguration;
import app.reports.ReportStoreFactory;
import collection.CollectionServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Custom events, their encrypted storage and the app's captured requests, from the SDK's start to the collection server. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CollectionServer server;

    /** Starts the SDK against the stand-in at the manifest's port, once the session has started. */
    private void start(String config) throws Exception {
        // The bind is retried up to 600 times, 100 ms apart, which is about a minute, before the
        // bind error is rethrown.
        for (int i = 0; server == null; i++) {
            try {
                server = new CollectionServer(8765, config);
            } catch (java.net.BindException busy) {
                // another run on this machine holds the port for now
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        server.start();
        final CountDownLatch started = new CountDownLatch(1);
        // Only onSessionStarted does anything; the other methods are empty so that no other
        // session event affects the test.
        FlushHandler.setSessionCallback(new SessionCallback() {
            public void onSessionInitialized() { }
            public void onSessionStarted(Map<String, Object> userProperties) { started.countDown(); }
            public void onConfigurationUpdated(Map<String, Object> variables) { }
            public void onSessionStopped() { }
            public void onSessionExcluded(String reason, Map<String, Object> configuration) { }
            public void onSessionWarning(String warning) { }
            public void onSessionFailed(Throwable throwable) { }
        });
        FlushHandler.start(StartupSettings.Builder.create().setApplicationContext(app)
                .setReportUrl(server.url("/report")).setAppId("app-1").build());
        // A start that takes longer than 10 seconds fails here, not later in an upload wait.
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    /** Plays the system: runs the upload service the SDK starts, and returns the report it posted. */
    private JSONObject upload() throws Exception {
        // This runs up to 400 rounds of 100 ms, about 40 seconds. Each round runs at most one
        // started service, then looks for a POST.
        for (int i = 0; i < 400; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            }
            for (CollectionServer.Received received : server.getReceived()) {
                if ("POST".equals(received.method)) {
                    // The first POST received is returned, so a test sees only the earliest
                    // report.
                    return new JSONObject(received.body);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing was uploaded");
    }

    @After
    public void stop() {
        FlushHandler.stop();
        // The SDK is process-wide, and the next test binds the same port again, so both are
        // stopped after every test.
        server.stop();
    }

    @Test
    public void aCustomEventIsUploadedWithItsAttributes() throws Exception {
        start("{\"monitorSession\":true}");
        FlushHandler.reportCustomEvent("checkout", Collections.singletonMap("total", 3));
        JSONObject report = upload();
        assertEquals(2, report.getInt("event"));
        JSONObject content = new JSONObject(report.getString("metadata")).getJSONObject("contentInfo");
        assertEquals("checkout", content.getString("name"));
        assertEquals(3, content.getJSONObject("parameters").getInt("total"));
    }

    @Test
    public void anAppRequestIsUploadedWithItsBodyMaskedAndItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // The config lists 201 under statusCodes, and the test expects the upload to report
            // that status.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        api.start();
        try {
            // The masking rule covers URLs ending in /login and masks the password field of the
            // request body.
            start("{\"monitorSession\":true,\"features\":{\"rawCapture\":true},\"rawCapture\":{\"statusCodes\":[201],"
                    + "\"masking\":[{\"urlRegex\":\"/login$\",\"request\":{\"actions\":[{\"actionType\":\"maskField\",\"pattern\":\"password\"}]}}]}}");
            HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + api.getAddress().getPort() + "/login").openConnection();
            login.setRequestMethod("POST");
            login.setDoOutput(true);
            login.setRequestProperty("Content-Type", "application/json");
            try (OutputStream body = login.getOutputStream()) {
                body.write("{\"user\":\"bob\",\"password\":\"abc\"}".getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream answer = login.getInputStream()) {
                // The request completes here, before the upload is awaited.
                assertEquals("{\"ok\":true}", new String(answer.readAllBytes(), StandardCharsets.UTF_8));
            }
            JSONObject network = new JSONObject(upload().getString("metadata")).getJSONObject("contentInfo");
            assertEquals(201, network.getInt("statusCode"));
            // Masking keeps the field's length, so the three characters of abc become 000 and the
            // rest of the body is unchanged.
            assertEquals("{\"user\":\"bob\",\"password\":\"000\"}", new String(Base64.decode(
                    network.getJSONObject("request").getString("payload"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void eventsSentByTheirStoredIdsAreStoredAndUploadedEncrypted() throws Exception {
        start("{\"monitorSession\":true,\"features\":{\"uploadByIds\":true}}");
        FlushHandler.reportCustomEvent("checkout", null);
        JSONObject report = upload();
        // With uploadByIds the metadata arrives as Base64 ciphertext. It is decrypted with the
        // second element of the payload pair.
        assertTrue(report.getBoolean("encrypted"));
        String stored = report.getString("metadata");
        assertFalse(stored.contains("checkout"));
        String plain = EncryptedConfiguration.getInstance().getPayloadPair().second
                .decryptToString(Base64.decode(stored, Base64.NO_WRAP));
        assertEquals("checkout", new JSONObject(plain).getJSONObject("contentInfo").getString("name"));
        // Once the report has been uploaded, the report store holds nothing.
        assertTrue(new ReportStoreFactory(app).createStore().isEmpty());
    }
}
