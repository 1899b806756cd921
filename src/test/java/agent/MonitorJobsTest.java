package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Looper;

import agent.transport.UploadService;
import app.device.DeviceInfoProvider;
import app.monitor.CrashHandler;
import collection.CollectionServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens, crashes and device metrics, from the public API's start. */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the default handler installed below can be called from any
     * thread.
     */
    private final List<Throwable> chained = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler saved;
    private CollectionServer server;
    private Activity activity;

    private interface Check {
        boolean ok();
    }

    /**
     * Polls up to 400 times 50 ms, about 20 s, and idles the main looper each round so that work
     * posted to it actually runs.
     */
    private static void await(Check check) throws InterruptedException {
        for (int i = 0; i < 400 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    @Before
    public void start() throws Exception {
        // A server of its own, which the upload service's meta-data point at.
        server = new CollectionServer(0, "{\"monitorSession\":true}");
        server.start();
        PackageManager packageManager = app.getPackageManager();
        ServiceInfo service = packageManager.getServiceInfo(new ComponentName(app, UploadService.class),
                PackageManager.GET_META_DATA);
        // The upload service reads its endpoints from its manifest meta-data. They are patched on
        // the shadow package manager before the agent starts.
        service.metaData.putString("applicationConfigUrl", server.url("/config"));
        service.metaData.putString("url", server.url("/report"));
        shadowOf(packageManager).addOrUpdateService(service);
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before start, so the crash handler sees it as the previous handler and the
        // crash test can observe the chaining.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        // A sticky battery broadcast of 45 out of 100, which the battery monitor reads as 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlushHandler.start(StartupSettings.Builder.create().setApplicationContext(app).setAppId("app-1").build());
        // The crash handler is installed once the fetched configuration is ready.
        await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @After
    public void stop() {
        FlushHandler.stop();
        if (server != null) {
            server.stop();
        }
        // Restores the handler and clears the statics, so the next test gets a fresh crash handler
        // and fresh device info.
        Thread.setDefaultUncaughtExceptionHandler(saved);
        CrashHandler.lastCrashRef = null;
        DeviceInfoProvider.instance = null;
    }

    @Test
    public void screensStartAndEnd() throws Exception {
        assertTrue(FlushHandler.isRunning());
        FlushHandler.startScreen("Home");
        await(() -> "Home".equals(FlushHandler.implementation.getScreenId()));
        // a screen request made while the last one still runs is dropped: let it finish
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The first screen has had time to finish, so this delayed request is not dropped.
        FlushHandler.startScreenWithDelay("Details", 100);
        await(() -> "Details".equals(FlushHandler.implementation.getScreenId()));
        FlushHandler.endScreen();
        assertNull(FlushHandler.implementation.getScreenId());
    }

    @Test
    public void aCrashIsReportedThenHandedToThePreviousHandler() throws Exception {
        IllegalStateException crash = new IllegalStateException("checkout crashed");
        // Calls the installed handler directly, because a real throw would end the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, chained.size());
        assertSame(crash, chained.get(0));
        await(() -> server.getReceived().stream().anyMatch(r -> r.body != null && r.body.contains("checkout crashed")));
    }

    @Test
    public void theBatteryAndTheNetworkSpeedAreMeasured() throws Exception {
        // The map is taken before the measurement and read after it, so it reflects later updates.
        Map fields = DeviceInfoProvider.getDeviceInfo(app).getFields();
        assertEquals(0.45f, FlushHandler.implementation.batteryMonitor.getBatteryLevel(), 0.001f);
        FlushHandler.implementation.deviceStateChecker.accumulateNetworkPerMs(200);
        FlushHandler.implementation.deviceStateChecker.isDeviceStateOk();
        // The average of a single 200 sample is 200.
        assertEquals(200, fields.get("avgNetwork"));
    }
}
