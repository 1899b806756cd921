package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.pelreza.petfinder.MainActivity;
import com.pelreza.petfinder.MainApplication;

import agent.FlushHandler;
import app.locale.ConfigPreferences;
import app.navigation.ViewStackManager;
import collection.CollectionServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The recording bridge as JavaScript drives it: the Storyboard module that MainApplication's
 * ReactNativeHost registers, talking to the SDK's public API (FlushHandler) and, through it, to
 * the collection-server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryboardBridgeTest {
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        context.onHostResume(activity);
        context.registerNativeModule(new UIManagerModule(context));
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
        return args -> fired.add(name + (args.length > 0 ? ":" + args[0] : ""));
    }

    private void startRecording() {
        storyboard.start(server.url("/report"), "1.0", false, false, JavaOnlyArray.of(), false, 100, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Job 7: each JavaScript call reaches the SDK, and each stored callback fires once. */
    @Test
    public void callbacksFireOnceAndCallsReachTheSdk() throws Exception {
        storyboard.handleSessionStartedWithConfiguration(record("started"));
        storyboard.handleSessionStopped(record("stopped"));
        startRecording();
        await(() -> fired.stream().anyMatch(f -> f.startsWith("started")));
        startRecording();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fired.stream().filter(f -> f.startsWith("started")).count());

        // View calls resolve the React tag (the view id) on the UI thread before reaching the SDK.
        View tagged = new View(activity);
        tagged.setId(4242);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(tagged);
        storyboard.setViewTag(4242, "adopt-button");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FlushHandler.getSessionDetails().isTagged(tagged));

        storyboard.reportEvent(null, null);
        storyboard.startScreenWithDelay("cats", -1);
        storyboard.startScreen("dogs");
        assertTrue(FlushHandler.isRunning());
        storyboard.stop();
        storyboard.stop();
        assertFalse(FlushHandler.isRunning());
        assertEquals(1, fired.stream().filter(f -> f.startsWith("stopped")).count());
    }

    /** Job 8: start, session id, restart with a new id, stop. */
    @Test
    public void startRestartAndStop() throws Exception {
        List<String> ids = new ArrayList<>();
        storyboard.sessionId(args -> ids.add((String) args[0]), record("noId"));
        assertEquals("noId:error retrieving session id", fired.get(0));
        storyboard.handleSessionStartedWithConfiguration(args -> fired.add("config:" + ((ReadableMap) args[0]).getBoolean("monitorSession")));
        startRecording();
        await(() -> fired.contains("config:true"));
        assertTrue(FlushHandler.isRunning());
        storyboard.sessionId(args -> ids.add((String) args[0]), record("noId"));
        startRecording();
        storyboard.sessionId(args -> ids.add((String) args[0]), record("noId"));
        assertEquals(2, ids.size());
        assertNotNull(ids.get(0));
        assertNotEquals(ids.get(0), ids.get(1));
        assertTrue(server.getReceived().stream().anyMatch(r -> r.method.equals("GET")));
        storyboard.stop();
        assertFalse(FlushHandler.isRunning());
    }

    /** Job 20: opting out is kept and excludes the next start; pause and resume stop and restart capture. */
    @Test
    public void optOutExcludesAndPauseStopsCapture() throws Exception {
        storyboard.optOut();
        assertTrue(new ConfigPreferences(RuntimeEnvironment.getApplication()).getBoolean("optOut"));
        storyboard.handleSessionExcludedWithReasonAndConfiguration((Object... args) -> fired.add("excluded:" + args[0] + " " + ((ReadableMap) args[1]).getBoolean("monitorSession")));
        startRecording();
        assertEquals("excluded:User opted out from session monitoring false", fired.get(0));
        assertFalse(FlushHandler.isRunning());

        storyboard.optIn();
        storyboard.handleSessionStartedWithConfiguration(record("started"));
        startRecording();
        await(FlushHandler::isRunning);
        storyboard.pauseSession();
        assertTrue(ViewStackManager.getInstance().isPaused());
        storyboard.resumeSession();
        assertFalse(ViewStackManager.getInstance().isPaused());
        storyboard.optOut();
        assertFalse(FlushHandler.isRunning());
    }

    /** Job 21: integration tokens and the session link once the configuration names the integration. */
    @Test
    public void integrationTokensAndSessionLink() throws Exception {
        List<Object> results = new ArrayList<>();
        storyboard.generateSessionLink(record("link"), record("noLink"));
        storyboard.integrationTokens("", record("tokens"), record("badType"));
        storyboard.isIntegrationTokensReady("appsflyer", args -> results.add(args[0]), record("badType"));
        assertEquals(List.of("noLink:error creating session link",
                "badType:integrationTokens must have a valid integration type parameter"), fired);
        assertEquals(List.of(false), results);

        storyboard.handleSessionInitialized(record("initialized"));
        startRecording();
        await(() -> fired.contains("initialized:sessionInitialized"));
        storyboard.isIntegrationTokensReady("appsflyer", args -> results.add(args[0]), record("badType"));
        storyboard.integrationTokens("appsflyer", args -> results.add(args[0]), record("badType"));
        storyboard.generateSessionLink(record("link"), record("noLink"));
        assertEquals(true, results.get(1));
        assertEquals("shelter", ((ReadableMap) results.get(2)).getString("customerId"));
        String sessionId = FlushHandler.getSessionId();
        assertTrue(fired.contains("link:https://replay.example/integration_id:" + sessionId + "/replay?timeframe=month_1"));
    }
}
