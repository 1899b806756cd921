package app.locale;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.deviceinfo.DeviceInfo;
import app.navigation.PermissionChecker;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Puts the last known location of the device on the device info, when the app may read it.
 */
public class LocationHelper {
    public static final Logger logger = LoggerFactory.getLogger(LocationHelper.class);

    public void addLocationInfo(DeviceInfo deviceInfo, Context context, PermissionChecker checker) {
        try {
            // Fine permission allows the GPS fix; coarse permission alone allows only the network
            // provider.
            boolean fine = checker.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!fine && !checker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                logger.log('d', "No location permission, location is not reported");
                return;
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return;
            }
            // Falls back to the network fix when GPS has none or is not permitted.
            Location location = fine ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                deviceInfo.setLatitude(location.getLatitude());
                deviceInfo.setLongitude(location.getLongitude());
            }
        } catch (Exception e) {
            // Failures are logged and never reach the caller.
            logger.logException('e', "Failed reading the device location", e);
        }
    }
}
