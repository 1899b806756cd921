/*
 * Records the data URI of a VIEW intent as referrer info on the DeviceInfo sink when an activity
 * is created. The URI string is cut to a length limit, and that limit comes from the
 * "referrerMonitor" config section. The other lifecycle callbacks only log.
 */
package app.metrics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.deviceinfo.DeviceInfo;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityLifecycleListener;

import java.util.Collection;

public class ReferrerTracker implements ActivityLifecycleListener, ConfigSubscriber {
    public static final Logger logger = LoggerFactory.getLogger(ReferrerTracker.class);
    /**
     * Declared volatile so that a limit set by applyConfig is seen by threads that handle intents.
     */
    public volatile int maxReferrerUrlLength = 4096;
    public final DeviceInfo metricsSink;

    public ReferrerTracker(DeviceInfo metricsSink) {
        this.metricsSink = metricsSink;
    }

    public final void handleAppLinkIntent(Intent intent) {
        String action = intent.getAction();
        Uri appLinkData = intent.getData();
        // Only ACTION_VIEW intents that carry a data URI are recorded; any other intent is
        // ignored.
        if (Intent.ACTION_VIEW.equals(action) && appLinkData != null) {
            logger.log('i', "received appLinkData");

            String appLinkDataString = appLinkData.toString();
            // A string longer than the limit is cut to exactly maxReferrerUrlLength characters,
            // e.g. 5000 → 4096 with the default.
            if(!TextUtils.isEmpty(appLinkDataString) && appLinkDataString.length() > maxReferrerUrlLength) {
                logger.log('w', "cut referrer url:" + appLinkDataString);
                appLinkDataString = appLinkDataString.substring(0, maxReferrerUrlLength);
            }
            logger.log('i', "send referrer event, appLinkData =" + appLinkDataString);
            metricsSink.setReferrerInfo(appLinkDataString);
        }
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void onActivityAppeared(Object caller, Activity activity, String screenName) {
        logger.log('d', "onActivityAppear");
    }

    @Override
    public void onActivityCreated(Object caller, Activity activity, String screenName) {
        // Null activities and activities without an intent are skipped before the intent is read.
        if (activity != null && activity.getIntent() != null) {
            handleAppLinkIntent(activity.getIntent());
        }
    }

    @Override
    public void onActivityResumed(Object caller, Activity activity, String screenName) {
        logger.log('d', "onActivityResumed");
    }

    @Override
    public void onActivityStarted(Object caller, Activity activity, String screenName) {
        logger.log('d', "onActivityStarted");
    }

    @SuppressWarnings("boxing")
    @Override
    public void applyConfig(Config appConfig) {
        Config referrerConfig = appConfig.getSection("referrerMonitor");
        // A value that is not an Integer throws ClassCastException, and the previous limit is
        // kept.
        int maxLengthParam = (Integer)referrerConfig.getOrDefault("maxReferrerUrlLength", 4096);
        maxReferrerUrlLength = maxLengthParam;
    }
}
