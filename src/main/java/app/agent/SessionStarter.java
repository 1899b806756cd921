package app.agent;

import android.app.Application;
import android.content.Context;

import java.util.Random;

import agent.AppContextHolder;
import agent.transport.MetadataStore;
import app.exceptions.AgentException;
import app.locale.ConfigPreferences;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Decides whether this start may open a monitored session: not when the user opted out, nor when
 * the session or the device falls outside the sampling ratios (percentages) of the settings. An
 * excluded session is an AgentException with code 8, its message the reason.
 */
public class SessionStarter {
    public static final Logger logger = LoggerFactory.getLogger(SessionStarter.class);
    /** Preference key of this device's fixed sampling draw, 0 to 99. */
    public static final String DEVICE_SAMPLE = "deviceSample";
    public static final int EXCLUDED = 8;

    public final Application application;
    public final SessionInfo sessionInfo;
    public final MetadataStore metadata;
    public final Random random = new Random();

    public SessionStarter(Application application, SessionInfo sessionInfo, MetadataStore metadata) {
        this.application = application;
        this.sessionInfo = sessionInfo;
        this.metadata = metadata;
    }

    /** The application of the given context, or the process's current one when there is none. */
    public static Application resolveApplication(Context context) {
        if (context == null) {
            return AppContextHolder.getCurrentApplication();
        }
        return (Application) context.getApplicationContext();
    }

    public void start() throws AgentException {
        ConfigPreferences preferences = new ConfigPreferences(application);
        // Checked before any draw, so an opted-out user never gets a device draw stored.
        if (preferences.getBoolean("optOut")) {
            throw new AgentException(EXCLUDED, "User opted out from session monitoring");
        }
        Object deviceRatio = metadata.getMetadata("deviceMonitorSessionRation");
        // Only a number enables device sampling; a missing or non-numeric value lets every device
        // through.
        if (deviceRatio instanceof Number) {
            int draw = preferences.getInt(DEVICE_SAMPLE, -1);
            // Negative means no stored draw; storing the new one keeps the device in or out across
            // starts.
            if (draw < 0) {
                draw = random.nextInt(100);
                preferences.putInt(DEVICE_SAMPLE, draw);
            }
            // A ratio of 30 keeps draws 0 to 29, about 30 percent of devices; 100 or more keeps
            // all.
            if (draw >= ((Number) deviceRatio).intValue()) {
                throw new AgentException(EXCLUDED, "Device is sampled out of session monitoring");
            }
        }
        Object sessionRatio = metadata.getMetadata("monitorSessionRatio");
        // Drawn anew on every start, so the sessions of a kept device are sampled independently.
        if (sessionRatio instanceof Number && random.nextInt(100) >= ((Number) sessionRatio).intValue()) {
            throw new AgentException(EXCLUDED, "Session is sampled out of session monitoring");
        }
        logger.log('d', "Session may start, service %s", sessionInfo.getInfo());
    }
}
