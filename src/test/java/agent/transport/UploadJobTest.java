package agent.transport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import agent.FlushHandler;
import agent.SessionCallback;
import agent.StartupSettings;
import collection.CollectionServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: a started session's events go through the upload service to the report URL. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    @Test
    public void eventsReachTheReportUrlThroughTheUploadServiceAndTokensComeBack() throws Exception {
        CollectionServer server = new CollectionServer(8765, new String(
                Files.readAllBytes(Paths.get("stubs/collection/config.json")), StandardCharsets.UTF_8));
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            CountDownLatch started = new CountDownLatch(1);
            FlushHandler.setSessionCallback((SessionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {SessionCallback.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onSessionStarted")) {
                            started.countDown();
                        }
                        return null;
                    }));
            FlushHandler.start(StartupSettings.Builder.create().setAppId("shelter").setApplicationContext(app).build());
            await("the session starts", () -> started.getCount() == 0);
            FlushHandler.reportCustomEvent("adopted", Collections.singletonMap("pet", "cat"));

            await("a dispatch round takes the event through the upload service to the report URL", () -> {
                Intent request = shadowOf(app).getNextStartedService();
                if (request != null) {
                    Robolectric.buildService(UploadService.class, request).create().get().onHandleIntent(request);
                }
                return server.getReceived().stream().anyMatch(r -> r.path.equals("/report") && r.body.contains("adopted"));
            });
            EventService agentSide = FlushHandler.implementation.sessionHandler;
            await("the result comes back", () -> !agentSide.hasResult(0) && !agentSide.hasResult(5));
            EventService.SessionState state = FlushHandler.implementation.sessionStore;
            await("the tokens come back", () -> state.getTokens().containsKey("_token"));
        } finally {
            FlushHandler.stop();
            server.stop();
        }
    }
}
