/*
 * Reports the battery charge as a fraction from 0 to 1 and caches the last reading.
 * getBatteryLevel reads again only when more than 60 seconds have passed since the last read.
 * readBatteryLevel gets the sticky battery-changed broadcast by registering a null receiver. A
 * value of -1 means no reading: the context is gone, there was no broadcast, or an extra is
 * missing.
 */
package app.locale;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.lang.ref.WeakReference;

import logging.Logger;
import logging.LoggerFactory;

public class BatteryMonitor {

    public static final Logger LOG = LoggerFactory.getLogger(BatteryMonitor.class);
    private static final long MIN_REFRESH_INTERVAL_MILLIS = 60_000;
    public long lastCheckTime = 0;
    public float lastLevel = -1;
    /**
     * Weak, so this monitor does not keep the Context alive; after the Context is collected, every
     * read gives -1.
     */
    public WeakReference<Context> contextRef;

    public BatteryMonitor(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public float getBatteryLevel() {
        long currentTime = System.currentTimeMillis();
        // lastCheckTime starts at 0, so the first call always reads the battery.
        if (currentTime - lastCheckTime > MIN_REFRESH_INTERVAL_MILLIS) {
            lastCheckTime = currentTime;
            lastLevel = readBatteryLevel();
            LOG.log('d', "Battery level %f", lastLevel);
        }
        return lastLevel;
    }

    public final float readBatteryLevel() {
        float batteryLevel = -1;
        Context context = contextRef.get();
        if (context != null) {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level != -1 && scale != -1) {
                    // For example, level 45 with scale 100 gives 0.45.
                    batteryLevel = level / (float) scale;
                }
            }
        }
        return batteryLevel;
    }
}
