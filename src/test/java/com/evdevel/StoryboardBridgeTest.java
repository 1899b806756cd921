package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.pelreza.petfinder.MainActivity;
import com.pelreza.petfinder.MainApplication;

import agent.FlushHandler;
import agent.transport.UploadService;
import app.locale.ConfigPreferences;
import app.navigation.ViewStackManager;
import collection.CollectionServer;
import views.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The recording bridge as JavaScript drives it: the Storyboard module that MainApplication's
 * ReactNativeHost registers, talking to the SDK's public API (FlushHandler) and, through it, to
 * the collection-server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryboardBridgeTest {
    /**
     * The server hands out this configuration. monitorSession lets sessions start, and customerId
     * and the integration's domain feed the token and session-link checks.
     */
    private static final String CONFIG = "{\"monitorSession\": true, \"customerId\": \"shelter\","
            + " \"integrations\": [{\"id\": \"crashlytics\", \"domain\": \"https://replay.example\"}]}";

    private CollectionServer server;
    private StoryboardReactModule storyboard;
    private MainActivity activity;
    private final List<String> fired = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        FlushHandler.stop(); // the SDK is process-wide: a test run before this one may have left it running
        server = CollectionServer.fromSettings();
        server.setConfig(CONFIG);
        // Runs AsyncTasks inline, so their work is done before the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        context.onHostResume(activity);
        context.registerNativeModule(new UIManagerModule(context));
        // The module comes from the packages that the application's ReactNativeHost registers, as
        // in the running app.
        for (ReactPackage reactPackage : application.getReactNativeHost().getReactInstanceManager().getPackages()) {
            for (Object module : reactPackage.createNativeModules(context)) {
                if (module instanceof StoryboardReactModule) {
                    storyboard = (StoryboardReactModule) module;
                }
            }
        }
    }

    @After
    public void stopApp() {
        storyboard.stop();
        server.stop();
    }

    private Callback record(String name) {
        // Logs the callback's name, plus its first argument when there is one, for example
        // "noId:error retrieving session id".
        return args -> fired.add(name + (args.length > 0 ? ":" + args[0] : ""));
    }

    private void startRecording() {
        storyboard.start(server.url("/report"), "1.0", false, false, JavaOnlyArray.of(), false, 100, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Each JavaScript call reaches the SDK, and each stored callback fires once. */
    @Test
    public void callbacksFireOnceAndCallsReachTheSdk() throws Exception {
        storyboard.handleSessionStartedWithConfiguration(record("started"));
        storyboard.handleSessionStopped(record("stopped"));
        startRecording();
        await(() -> fired.stream().anyMatch(f -> f.startsWith("started")));
        // A second start while recording must not fire the started callback again. The sleep and
        // idle leave time for a late second callback to show.
        startRecording();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fired.stream().filter(f -> f.startsWith("started")).count());

        // View calls resolve the React tag (the view id) on the UI thread before reaching the SDK.
        View tagged = new View(activity);
        tagged.setId(4242);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(tagged);
        storyboard.setViewTag(4242, "adopt-button");
        // setViewTag resolves the view on the UI thread, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FlushHandler.getSessionDetails().isTagged(tagged));

        // Null event arguments and a negative screen delay are taken without throwing, and the SDK
        // keeps running.
        storyboard.reportEvent(null, null);
        storyboard.startScreenWithDelay("cats", -1);
        storyboard.startScreen("dogs");
        assertTrue(FlushHandler.isRunning());
        storyboard.stop();
        // A repeated stop does nothing more: the stopped callback still fires only once.
        storyboard.stop();
        assertFalse(FlushHandler.isRunning());
        assertEquals(1, fired.stream().filter(f -> f.startsWith("stopped")).count());
    }

    /** Start, session id, restart with a new id, stop. */
    @Test
    public void startRestartAndStop() throws Exception {
        List<String> ids = new ArrayList<>();
        storyboard.sessionId(args -> ids.add((String) args[0]), record("noId"));
        // Before any start there is no session, so the error callback fires at once with this
        // message.
        assertEquals("noId:error retrieving session id", fired.get(0));
        storyboard.handleSessionStartedWithConfiguration(args -> fired.add("config:" + ((ReadableMap) args[0]).getBoolean("monitorSession")));
        startRecording();
        // The started callback receives the configuration as a map, including monitorSession from
        // CONFIG.
        await(() -> fired.contains("config:true"));
        assertTrue(FlushHandler.isRunning());
        storyboard.sessionId(args -> ids.add((String) args[0]), record("noId"));
        // Starting again gives a new session id, which the next call reads.
        startRecording();
        storyboard.sessionId(args -> ids.add((String) args[0]), record("noId"));
        assertEquals(2, ids.size());
        assertNotNull(ids.get(0));
        assertNotEquals(ids.get(0), ids.get(1));
        // At least one GET reached the server during start.
        assertTrue(server.getReceived().stream().anyMatch(r -> r.method.equals("GET")));
        storyboard.stop();
        assertFalse(FlushHandler.isRunning());
    }

    /** Opting out is kept and excludes the next start; pause and resume stop and restart capture. */
    @Test
    public void optOutExcludesAndPauseStopsCapture() throws Exception {
        storyboard.optOut();
        // Opting out is persisted in ConfigPreferences, so it outlives the module.
        assertTrue(new ConfigPreferences(RuntimeEnvironment.getApplication()).getBoolean("optOut"));
        storyboard.handleSessionExcludedWithReasonAndConfiguration((Object... args) -> fired.add("excluded:" + args[0] + " " + ((ReadableMap) args[1]).getBoolean("monitorSession")));
        startRecording();
        // The excluded callback gets the reason and a configuration with monitorSession false, and
        // nothing starts.
        assertEquals("excluded:User opted out from session monitoring false", fired.get(0));
        assertFalse(FlushHandler.isRunning());

        storyboard.optIn();
        storyboard.handleSessionStartedWithConfiguration(record("started"));
        startRecording();
        await(FlushHandler::isRunning);
        storyboard.pauseSession();
        // Pausing marks the view stack paused, and resuming clears the mark.
        assertTrue(ViewStackManager.getInstance().isPaused());
        storyboard.resumeSession();
        assertFalse(ViewStackManager.getInstance().isPaused());
        storyboard.optOut();
        // Opting out while recording stops the SDK.
        assertFalse(FlushHandler.isRunning());
    }

    /** Integration tokens and the session link once the configuration names the integration. */
    @Test
    public void integrationTokensAndSessionLink() throws Exception {
        List<Object> results = new ArrayList<>();
        storyboard.generateSessionLink(record("link"), record("noLink"));
        // An empty integration type is rejected through the error callback.
        storyboard.integrationTokens("", record("tokens"), record("badType"));
        storyboard.isIntegrationTokensReady("appsflyer", args -> results.add(args[0]), record("badType"));
        assertEquals(List.of("noLink:error creating session link",
                "badType:integrationTokens must have a valid integration type parameter"), fired);
        // Before any session, readiness is false and no link can be made.
        assertEquals(List.of(false), results);

        storyboard.handleSessionInitialized(record("initialized"));
        startRecording();
        // Waiting for the initialized callback makes sure CONFIG, with its integration, is loaded.
        await(() -> fired.contains("initialized:sessionInitialized"));
        storyboard.isIntegrationTokensReady("appsflyer", args -> results.add(args[0]), record("badType"));
        storyboard.integrationTokens("appsflyer", args -> results.add(args[0]), record("badType"));
        storyboard.generateSessionLink(record("link"), record("noLink"));
        // results holds the readiness before the session, the readiness now, then the token map,
        // which carries customerId from CONFIG.
        assertEquals(true, results.get(1));
        assertEquals("shelter", ((ReadableMap) results.get(2)).getString("customerId"));
        String sessionId = FlushHandler.getSessionId();
        // The link joins the integration's domain, the session id and a one-month timeframe.
        assertTrue(fired.contains("link:https://replay.example/integration_id:" + sessionId + "/replay?timeframe=month_1"));
    }

    /**
     * From the app's real start: MainActivity (with the Play services dialog over it) is
     * shown before JavaScript starts the SDK; a tap is uploaded with a snapshot of the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnTheScreenShownAtTheStartIsUploadedWithItsSnapshot() throws Exception {
        // Snapshots are on with no minimum delay, so the tap's snapshot is not skipped.
        server.setConfig("{\"monitorSession\":true,\"takeSnapshot\":true,\"minimumSecondsDelayBetweenSnapshot\":0}");
        TextView secret = new TextView(activity);
        secret.setId(4343);
        secret.setText("Balance 100");
        secret.setBackgroundColor(Color.WHITE);
        // at the bottom, clear of the dialog, which here is drawn at the top
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(secret, new FrameLayout.LayoutParams(300, 100, Gravity.BOTTOM));
        storyboard.handleSessionStartedWithConfiguration(record("started"));
        startRecording();
        await(() -> fired.stream().anyMatch(f -> f.startsWith("started")));
        // The view is marked sensitive after start, and the idle lets the call resolve its id on
        // the UI thread.
        storyboard.setViewAsSensitive(4343, null);
        shadowOf(Looper.getMainLooper()).idle();

        Point centre = ViewUtils.getCenter(secret);
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the view's centre, with the event time 50 ms after the down time, makes
        // a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now + 50, action, centre.x, centre.y, 0);
            // Dispatching through the window callback sends the tap into the activity's window as
            // a real touch would.
            activity.getWindow().getCallback().dispatchTouchEvent(event);
            event.recycle();
        }
        // Plays the system: runs the upload service each time the SDK starts it, until a snapshot arrives.
        Bitmap shot = null;
        // Up to 400 rounds, 100 ms apart, about 40 s.
        for (int i = 0; i < 400 && shot == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                // Robolectric only records started services, so each intent is run by hand with
                // start id 1.
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            }
            for (CollectionServer.Received received : server.getReceived()) {
                // Only POST bodies carry the snapshot, as a base64 image.
                String snapshot = "POST".equals(received.method) ? new JSONObject(received.body).optString("snapshot") : "";
                if (!snapshot.isEmpty()) {
                    byte[] jpeg = Base64.decode(snapshot, Base64.DEFAULT);
                    shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(shot);
        // The view set as sensitive is black in the snapshot (taken at the sampled size).
        Rect masked = ViewUtils.getScreenRect(secret);
        View decor = activity.getWindow().getDecorView();
        // The snapshot may be scaled, so the view's centre is mapped by the shot-to-decor ratio: x
        // 400 on an 800-pixel decor becomes x 200 in a 400-pixel shot. Red below 40 means near
        // black, where the view's white background reads about 255.
        assertTrue(Color.red(shot.getPixel(masked.centerX() * shot.getWidth() / decor.getWidth(),
                masked.centerY() * shot.getHeight() / decor.getHeight())) < 40);
    }
}
