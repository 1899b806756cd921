package app.config;

import android.graphics.Bitmap;

import java.util.Collection;

import app.deviceinfo.DeviceInfo;
import app.events.EventKind;

/**
 * How snapshots are drawn: the configuration's "compressionValues" section gives the scale and
 * JPEG quality (2 and 50 by default), and a device of a level above 0 takes twice the scale. The
 * spec in use is written into the device info.
 */
public class BitmapCacheConfig implements ConfigSubscriber {

    private final DeviceInfo deviceInfo;
    private volatile Config compression = EmptyConfiguration.getInstance();

    public BitmapCacheConfig(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public ResolutionSpec getSpec(int deviceLevel, EventKind kind) {
        int scale = compression.getOrDefault("scaleFactor", 2);
        // scaleFactor 3 gives 6 on a device of level 1, and stays 3 at level 0.
        ResolutionSpec spec = new ResolutionSpec(deviceLevel > 0 ? scale * 2 : scale,
                compression.getOrDefault("quality", 50));
        // Each call overwrites this, so the device info shows the last spec handed out.
        deviceInfo.setCompression(spec);
        return spec;
    }

    public Bitmap.Config getPixelConfig() {
        return Bitmap.Config.RGB_565;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        // Without the section this is empty, and getSpec falls back to 2 and 50.
        compression = config.getSection("compressionValues");
    }
}
