package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.pelreza.petfinder.MainActivity;
import com.pelreza.petfinder.MainApplication;
import collection.CollectionServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, then plays the JavaScript side for its native modules and
 * prints what comes back:
 * mvn -o -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Asserts nothing and only prints. It fails only if a call throws.
     */
    @Test
    public void start() throws Exception {
        // Play services' check runs as an AsyncTask: run its background part in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null dialog means no error dialog was created.
        System.out.println("MainActivity started; Play services check: "
                + (dialog != null && dialog.isShowing() ? "error dialog shown" : "ready"));

        // This context is built here, apart from the host. onHostResume gives modules the running
        // activity.
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        // Events go to standard output instead of JavaScript.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("JS event: " + name + " " + data));
        context.registerNativeModule(new UIManagerModule(context));
        // The host asks MainApplication's ReactNativeHost for the JavaScript entry and the packages.
        ReactInstanceManager host = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        System.out.println("JS main module: " + host.getJSMainModuleName());
        List<ReactPackage> packages = host.getPackages();
        // LinkedHashMap keeps package order. A later module or manager with the same name replaces
        // the earlier entry.
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        Map<String, ViewGroupManager> managers = new LinkedHashMap<>();
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.registerNativeModule(module);
                modules.put(module.getName(), module);
            }
            for (ViewGroupManager manager : reactPackage.createViewManagers(context)) {
                managers.put(manager.getName(), manager);
            }
        }
        System.out.println("NativeModules: " + modules.keySet() + ", view managers: " + managers.keySet());
        for (NativeModule module : modules.values()) {
            // The cast assumes every module extends ReactContextBaseJavaModule. getConstants may
            // return null, which is skipped.
            Map<String, Object> constants = ((ReactContextBaseJavaModule) module).getConstants();
            if (constants != null) {
                // A TreeMap prints constants sorted by key, so the output is stable.
                System.out.println("NativeModules." + module.getName() + " constants: " + new TreeMap<>(constants));
            }
        }
        callFromJs(modules.get("NotificationManager"), "areNotificationsEnabled",
                (Promise) value -> System.out.println("NativeModules.NotificationManager.areNotificationsEnabled() -> " + value));

        // The map is raw-typed, so this lookup is unchecked. It is null if no manager is named
        // "AdView".
        ViewGroupManager<ViewGroup> adManager = managers.get("AdView");
        ViewGroup banner = adManager.createView(new ThemedReactContext(context, activity));
        adManager.updateProperty(banner, "targetingInfo", JavaOnlyMap.of("animal", "dog", "age", 3, "tags", JavaOnlyArray.of("small", "calm")));
        adManager.updateProperty(banner, "id", "/6499/example/banner");
        // The banner loads here, once id and sizes have both been given.
        adManager.updateProperty(banner, "sizes", JavaOnlyArray.of("SIZE_BANNER", "SIZE_LEADERBOARD"));
        System.out.println("<AdView id sizes targetingInfo>: " + banner.getChildCount() + " banner, ad request targeting "
                + ((AdManagerAdView) banner.getChildAt(0)).getAdRequest().getCustomTargeting());
        // An unsupported size throws IllegalArgumentException. Catching it lets the run go on.
        try {
            adManager.updateProperty(banner, "sizes", JavaOnlyArray.of("SIZE_HUGE"));
        } catch (IllegalArgumentException e) {
            System.out.println("<AdView sizes=[SIZE_HUGE]>: " + e.getMessage());
        }
        // An empty id logs its failure at ERROR level under "AdView", which the loop below prints.
        adManager.updateProperty(banner, "id", "");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
            if (item.type == Log.ERROR) {
                System.out.println("<AdView id=\"\">: logged \"" + item.msg + "\"");
            }
        }
        adManager.updateProperty(banner, "isUnmounting", true);
        // After unmounting the count is expected to be 0.
        System.out.println("<AdView> unmounted: " + banner.getChildCount() + " banner");

        // The recording bridge, against the collection-server stand-in on this machine.
        CollectionServer server = CollectionServer.fromSettings();
        NativeModule storyboard = modules.get("Storyboard");
        List<Object> started = new ArrayList<>();
        // Both callbacks are registered before start, so the session-start report is not missed.
        callFromJs(storyboard, "handleSessionStartedWithConfiguration", (Callback) args -> started.add(args[0]));
        callFromJs(storyboard, "handleSessionStopped", (Callback) args -> System.out.println("Storyboard: " + args[0]));
        // Arguments go to the @ReactMethod by position, so their count, order and types must match
        // its parameters.
        callFromJs(storyboard, "start", server.url("/report"), "1.0", false, false, JavaOnlyArray.of(), false, 100, null);
        // Polls up to 250 times, 20 ms apart (about 5 seconds), idling the main looper each round
        // so posted work runs. It stops as soon as a start report arrives.
        for (int i = 0; i < 250 && started.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Storyboard session started, monitorSession="
                + (!started.isEmpty() && ((ReadableMap) started.get(0)).getBoolean("monitorSession")));
        callFromJs(storyboard, "sessionId", (Callback) args -> System.out.println("Storyboard.sessionId() -> " + args[0]),
                (Callback) args -> System.out.println("Storyboard.sessionId() failed: " + args[0]));
        callFromJs(storyboard, "reportEvent", "adopted", JavaOnlyMap.of("animal", "dog"));
        callFromJs(storyboard, "stop");
        // Lists every request the server received, in the order getReceived returns them.
        for (CollectionServer.Received received : server.getReceived()) {
            System.out.println("collection server got " + received.method + " " + received.path);
        }
        server.stop();
    }

    /** The bridge's dispatch: JavaScript calls a module's @ReactMethod by its name. */
    private static void callFromJs(NativeModule module, String name, Object... args) throws Exception {
        // getMethods covers public methods, inherited ones included. The first match by name and
        // annotation is invoked, so overloads of one name cannot be told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                // Extra, missing or mistyped arguments make invoke throw IllegalArgumentException.
                method.invoke(module, args);
                return;
            }
        }
        // Thrown when the module has no annotated method of that name.
        throw new NoSuchMethodException(module.getName() + "." + name);
    }
}
