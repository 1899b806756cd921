package agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import agent.transport.UploadService;
import collection.CollectionServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import views.ViewUtils;

/** Touches and views, masking, snapshots and struggles, from the public API's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CollectionServer server;
    private Activity activity;
    private Button buy;
    private TextView secret;

    private interface Check {
        boolean ok();
    }

    /** Waits as the system would run the app: the main looper, and the upload service each time the SDK starts it. */
    private void await(Check check) throws InterruptedException {
        // The loop runs up to 400 rounds of 50 ms, about 20 seconds, before the final assertion
        // fails.
        for (int i = 0; i < 400 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric does not run started services by itself. One start request per round
                // is taken from the queue and run here.
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            }
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    @Before
    public void start() throws Exception {
        server = CollectionServer.fromSettings();
        // A zero minimum delay between snapshots lets each tap take one, which the masking test
        // reads back.
        server.setConfig("{\"monitorSession\":true,\"customerId\":\"shelter-demo\",\"takeSnapshot\":true,"
                + "\"minimumSecondsDelayBetweenSnapshot\":0,\"features\":{\"contentCapture\":true}}");
        java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        // The proxy answers every callback method with null. Only onSessionStarted releases the
        // latch.
        FlushHandler.setSessionCallback((SessionCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SessionCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSessionStarted")) {
                        started.countDown();
                    }
                    return null;
                }));
        FlushHandler.start(StartupSettings.Builder.create().setApplicationContext(app).setAppId("app-1").build());
        // The views are built only once the session has started.
        await(() -> started.getCount() == 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        buy = new Button(activity);
        buy.setText("Buy");
        buy.setOnClickListener(v -> { });
        secret = new TextView(activity);
        secret.setText("Balance 100");
        secret.setOnClickListener(v -> { });
        // The fixed 300 by 100 sizes give each view a known area to tap and to find again in the
        // snapshot.
        root.addView(buy, new ViewGroup.LayoutParams(300, 100));
        root.addView(secret, new ViewGroup.LayoutParams(300, 100));
        activity.setContentView(root);
        // Idling runs the layout, so the views have positions before anything taps them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // The SDK is process-wide, so it is stopped after every test, before the next one starts
        // it again.
        FlushHandler.stop();
        server.stop();
    }

    private void tap(View view) {
        Point centre = ViewUtils.getCenter(view);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time, so together they form a single gesture from down to
            // up.
            MotionEvent event = MotionEvent.obtain(now, now + 50, action, centre.x, centre.y, 0);
            // The touch goes through the window's current callback, so anything wrapping that
            // callback sees it as it would a real touch.
            activity.getWindow().getCallback().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String uploaded() {
        StringBuilder all = new StringBuilder();
        for (CollectionServer.Received received : server.getReceived()) {
            all.append(received.body).append('\n');
        }
        return all.toString();
    }

    @Test
    public void aTapNamesTheViewAndASensitiveViewIsMasked() throws Exception {
        FlushHandler.setViewAsSensitive(secret);
        tap(buy);
        tap(secret);
        // Flushes until both taps have been uploaded.
        await(() -> FlushHandler.startSession(null) && uploaded().contains("Button[0]") && uploaded().contains("TextView[1]"));
        String uploaded = uploaded();
        // The tap names the tapped button, with its text and selector.
        assertTrue(uploaded, uploaded.contains("\\\"visualName\\\":\\\"Buy\\\""));
        assertTrue(uploaded, uploaded.contains("LinearLayout[0]>Button[0]"));
        // The view set as sensitive is reported masked, and its text never leaves the app.
        assertTrue(uploaded, uploaded.contains("\\\"visualName\\\":\\\"*****\\\""));
        assertFalse(uploaded, uploaded.contains("Balance"));
        // The tap's snapshot (at the sampled size) is black under the sensitive view.
        Bitmap shot = null;
        for (CollectionServer.Received received : server.getReceived()) {
            // Only POST bodies are parsed. If several carry a snapshot, the last one found is
            // checked.
            String snapshot = "POST".equals(received.method) ? new JSONObject(received.body).optString("snapshot") : "";
            if (!snapshot.isEmpty()) {
                byte[] jpeg = Base64.decode(snapshot, Base64.DEFAULT);
                shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            }
        }
        assertNotNull(uploaded, shot);
        Rect masked = ViewUtils.getScreenRect(secret);
        View decor = activity.getWindow().getDecorView();
        // This scales the view's centre from decor pixels to the image's size. For example, x 150
        // in a 600-wide decor on a 300-wide shot gives 75.
        int x = masked.centerX() * shot.getWidth() / decor.getWidth();
        int y = masked.centerY() * shot.getHeight() / decor.getHeight();
        // A red channel under 40 of 255 counts as black, which leaves room for JPEG error.
        assertTrue(Color.red(shot.getPixel(x, y)) < 40);
    }

    @Test
    public void quickTapsOnOneButtonAreARageClick() throws Exception {
        // Quick taps on one button are uploaded as a rage click.
        tap(buy);
        // The three taps run back to back, with only the looper idled between them.
        tap(buy);
        tap(buy);
        await(() -> FlushHandler.startSession(null)
                && uploaded().contains("\\\"contextInfo\\\":{\\\"type\\\":\\\"rageClick\\\""));
    }
}
