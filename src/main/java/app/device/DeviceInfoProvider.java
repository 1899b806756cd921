package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;

import app.deviceinfo.DeviceInfo;
import app.locale.ConfigPreferences;
import app.locale.NetworkUtils;
import app.locale.OrientationUtils;
import logging.Logger;
import logging.LoggerFactory;

/**
 * The one device info of the process, filled from Build, the display, the memory and the app's
 * package. {@link #getDeviceInfo(Context)} and {@link #getInstance(Context)} give the same object.
 */
public class DeviceInfoProvider extends DeviceInfo {
    public static final Logger log = LoggerFactory.getLogger(DeviceInfoProvider.class);
    /** Preference key of the app version seen at the last launch. */
    public static final String LAST_APP_VERSION = "lastAppVersion";
    /**
     * Created and replaced under the class lock in getInstance, reset and initialize.
     */
    public static DeviceInfoProvider instance;

    public DeviceInfoProvider(Context context) {
        fill(context);
    }

    /**
     * Synchronized, so threads racing here get one object. Only the first caller's context fills
     * it.
     */
    public static synchronized DeviceInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoProvider(context);
        }
        return instance;
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        return getInstance(context);
    }

    /**
     * Reads the device again for a new session: the attributes that change while the app runs
     * (connection, orientation, dark mode) get their current values.
     */
    public static synchronized void reset(Context context) {
        if (instance == null) {
            instance = new DeviceInfoProvider(context);
        } else {
            // Refills the same object, so anyone holding the earlier reference sees the new
            // values.
            instance.fill(context);
        }
    }

    /**
     * Marks the first launch, or the first launch after an upgrade, from the app version stored at
     * the last launch, and stores the current one.
     */
    public static synchronized void initialize(ConfigPreferences preferences) {
        if (instance == null) {
            // Before the device info exists, nothing is marked and nothing is stored.
            return;
        }
        String current = instance.getFullAppVersion();
        String last = preferences.getString(LAST_APP_VERSION);
        instance.setFirstLaunch(last == null);
        // Any change of the stored version counts as an upgrade, a downgrade included, because the
        // check is equality.
        instance.setFirstLaunchAfterUpgrade(last != null && !last.equals(current));
        // Without a current version the stored one is kept, and a launch with none stored stays a
        // first launch next time.
        if (current != null) {
            preferences.putString(LAST_APP_VERSION, current);
        }
    }

    /** The display metrics of the context, or null when there are none. */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getResources().getDisplayMetrics();
        } catch (RuntimeException e) {
            log.logException('e', "Failed reading display metrics", e);
            return null;
        }
    }

    public final void fill(Context context) {
        setManufacturer(Build.MANUFACTURER);
        setModel(Build.MODEL);
        setOsVersion(Build.VERSION.RELEASE);
        setCore(String.valueOf(Runtime.getRuntime().availableProcessors()));
        // These come from Build and the runtime, so they are set even when the context is null.
        setRooted(isRooted());
        if (context == null) {
            return;
        }
        // One try covers every context read. A failing step skips all later ones, and the fields
        // it skips keep their earlier values, or stay unset on a first fill.
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // Bytes to MiB. Example: 8589934592 bytes gives 8192.
                setRam((int) (memoryInfo.totalMem / (1024 * 1024)));
            }
            DisplayMetrics metrics = getDisplayMetrics(context);
            if (metrics != null) {
                setScreenWidth(metrics.widthPixels);
                setScreenHeight(metrics.heightPixels);
                setScreenResolution(new Point(metrics.widthPixels, metrics.heightPixels));
                put("screenScale", metrics.density);
                // Diagonal from pixels over dpi on each axis. Example: 1080x2340 at 400 dpi on
                // both gives 2.7 and 5.85 inches, about 6.443, stored as 6.4.
                double inches = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
                setScreenSize(Math.round(inches * 10) / 10.0);
            }
            Configuration configuration = context.getResources().getConfiguration();
            setOrientation(OrientationUtils.orientationToString(configuration.orientation));
            // Only UI_MODE_NIGHT_YES counts, so an undefined night mode reads as false.
            setDarkMode((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            // A missing package throws here, and the catch then skips the app name, version and
            // connection.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            setAppName(String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
            // Without a versionName both version fields keep their previous values.
            if (packageInfo.versionName != null) {
                setAppVersion(packageInfo.versionName);
                setFullAppVersion(packageInfo.versionName, packageInfo.getLongVersionCode());
            }
            setConnectionState(readConnection(context));
        } catch (Exception e) {
            log.logException('e', "Failed reading device info", e);
        }
    }

    public static NetworkUtils.NetworkType readConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NetworkUtils.NetworkType.UNKNOWN;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return NetworkUtils.NetworkType.NONE;
        }
        // Wi-Fi is checked first, so a network with both transports counts as WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkUtils.NetworkType.WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkUtils.NetworkType.CELLULAR;
        }
        // Any other transport, such as Ethernet, reads as UNKNOWN.
        return NetworkUtils.NetworkType.UNKNOWN;
    }

    public static boolean isRooted() {
        // Either an su binary at one of these paths or a build tagged test-keys marks the device
        // as rooted.
        String[] paths = {"/system/xbin/su", "/system/bin/su", "/sbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }
}
