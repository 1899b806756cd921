/*
 * Turns each applied Config into one session outcome on the callback: either a started session
 * with an optional warning, or an excluded session with a reason. Errors reported through onError
 * are forwarded as session failures. The callback is required at construction.
 */
package app.agent;

import android.text.TextUtils;

import agent.SessionCallback;
import app.config.Config;
import app.config.RecordPolicy;
import app.config.SessionConfigManager;
import app.monitor.ErrorListener;

import java.util.Collection;
import java.util.Map;

public class SessionStartHandler implements ErrorListener {

    public final SessionConfigManager configStore;
    public final RecordPolicy recordPolicy;
    public final SessionCallback sessionCallback;

    public SessionStartHandler(SessionConfigManager store, RecordPolicy recordPolicy, SessionCallback listener) {
        this.configStore = store;
        this.recordPolicy = recordPolicy;
        this.sessionCallback = listener;
        // The fields are assigned before the check, but the constructor still throws for a null
        // listener, so no instance exists without a callback.
        if (listener == null) {
            throw new NullPointerException("expecting session callback");
        }
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void onError(Throwable throwable) {
        this.sessionCallback.onSessionFailed(throwable);
    }

    @Override
    public void applyConfig(Config config) {
        // The raw map from the store, not the Config argument, is what the callback receives on
        // both branches.
        Map rawConfig = this.configStore.getRawConfig();

        // True means the session is monitored and starts; a missing key counts
        // as false.
        boolean monitorSession = (Boolean)config.getOrDefault("monitorSession", false);
        if (monitorSession) {
            this.sessionCallback.onSessionStarted(rawConfig);

            String warning = (String)config.getValue("warnMsg");
            if (!TextUtils.isEmpty(warning)) {
                this.sessionCallback.onSessionWarning(warning);
            }

        } else {
            String reason = null;
            // The reason is chosen in priority order: an upload policy that currently refuses
            // uploads wins, then a filtered device type, else the generic reason. Example:
            // monitorSession false, shouldUpload true and isDeviceMonitored missing gives the
            // generic reason, since the missing key defaults to true.
            if (!this.recordPolicy.shouldUpload()) {
                reason = "Session configured to be monitored on WiFi only";
            } else {
                boolean isDeviceMonitored = (Boolean)config.getOrDefault("isDeviceMonitored", true);
                if (!isDeviceMonitored) {
                    reason = "Device type is filtered out due to configuration";
                } else {
                    reason = "Session configured to not be monitored";
                }
            }

            this.sessionCallback.onSessionExcluded(reason, rawConfig);
        }

    }
}
