/*
 * Runs the agent's startup configuration: execute claims the shared fetch flag, loads local
 * configuration, starts a fetch and resets event counters. The fetch callback applies the result
 * with the stored copy as fallback. On success, onConfigurationReady hands the configuration to
 * subscribers and, unless monitoring is skipped, initialises device information and starts the
 * session. It also adds location data and schedules the ANR monitor when those features are on.
 * Failures along the way are reported to the registered error listeners.
 */
package app.monitor;

import android.content.Context;

import anr.AnrMonitorRunnable;
import app.config.Config;
import app.config.FeatureCapabilities;
import app.config.SessionConfigManager;
import app.deviceinfo.DeviceInfo;
import app.device.DeviceInfoProvider;
import app.event.EventImpl;
import app.event.EventTypes;
import logging.Logger;
import logging.LoggerFactory;
import app.errors.ProfilingException;
import agent.transport.ConfigFetcher;
import app.events.AppContext;
import app.scheduler.TaskScheduler;
import app.navigation.PermissionChecker;
import app.navigation.ServiceLocator;
import app.locale.AssetReader;
import app.locale.ConfigPreferences;
import app.locale.LocationHelper;

public class StartupConfigLoader extends AgentConfigLoader {
    public static final Logger logger = LoggerFactory.getLogger(StartupConfigLoader.class);
    public final EventTypes sessionStarter;
    public final AppContext monitorContext;
    public final FeatureCapabilities featureFlags;
    public final PermissionChecker locationTracker;

    public StartupConfigLoader(final SessionConfigManager validatorParam, ConfigFetcher fetcherParam, final TaskScheduler schedulerParam,
                               final AppContext monitorContextParam, Context context, DeviceInfo deviceInfoParam,
                               FeatureCapabilities featureFlagsParam, EventTypes eventTypesParam,
                               PermissionChecker locationServiceParam, ServiceLocator serviceLocatorParam, String assets, boolean offlineAllowedParam,
                               boolean serverFetchParam) {

        // Convenience constructor that builds preference storage and an asset reader from the
        // context.
        this(validatorParam, fetcherParam, schedulerParam, monitorContextParam, context, new ConfigPreferences(context),
                new AssetReader(context), deviceInfoParam, featureFlagsParam, eventTypesParam, locationServiceParam,
                serviceLocatorParam, assets, offlineAllowedParam, serverFetchParam);
    }

    public StartupConfigLoader(SessionConfigManager validator, ConfigFetcher fetcherParam, TaskScheduler schedulerParam,
                               AppContext monitorContextParam, Context context, ConfigPreferences storageParam, AssetReader readerParam,
                               DeviceInfo deviceInfoParam, FeatureCapabilities featureFlagsParam,
                               EventTypes sessionStarterParam, PermissionChecker locationServiceParam,
                               ServiceLocator serviceLocatorParam, String assetFileNameParam, boolean offlineAllowedParam,
                               boolean serverFetchParam) {
        super(validator, fetcherParam, context, storageParam, schedulerParam, deviceInfoParam, serviceLocatorParam,
                offlineAllowedParam, assetFileNameParam, readerParam, serverFetchParam);
        this.monitorContext = monitorContextParam;
        this.featureFlags = featureFlagsParam;
        this.sessionStarter = sessionStarterParam;
        this.locationTracker = locationServiceParam;
    }

    @Override
    public void onFetchFailed(Throwable throwable) {
        // Releases the shared flag first, then reports the failure to the error listeners, which
        // the update loader does not do.
        super.onFetchFailed(throwable);
        logger.log('e', "Fetching configuration could not start error %s", throwable.getMessage());
        this.notifyFailure(throwable);
    }

    @Override
    public void onFetchCompleted(boolean isConfigurationFetched, String configFetchResult) {
        try {
            // Releases the flag before applying, so a failure below still lets a new execute run.
            super.onFetchCompleted(isConfigurationFetched, configFetchResult);
            logger.log('d', "Received response %b from service " +
                            "app configuration",
                    isConfigurationFetched);
            // Read fresh here, so a failed offline fetch can fall back to the copy stored earlier.
            String storedConfig = storage.getString("clarisite_configuration");
            if (applyConfiguration(isConfigurationFetched, configFetchResult, storedConfig)) {
                onConfigurationReady();
            }
        } catch (Throwable t) {
            logger.log('e', "Exception %s after " +
                    "receiving on configuration call back from server", t.getMessage());
            notifyFailure(t);
        }

    }

    public void addListener(ErrorListener errorListener) {
        this.listeners.add(errorListener);
    }

    public void onConfigurationReady() {
        Config config = validator.getConfig();
        // Evaluated before dispatch because it may switch monitorSession and isDeviceMonitored off
        // in the config, which subscribers then see.
        boolean skipMonitoring = shouldSkipMonitoring(config);
        applyConfiguration(config);
        // When shouldSkipMonitoring returns true, the session is not started; the config was still
        // applied to subscribers first.
        if (skipMonitoring) {
            return;
        }
        // Device information storage is set up before the session starts.
        DeviceInfoProvider.initialize(storage);
        this.sessionStarter.start();
        if ((this.featureFlags.isEnabled(FeatureFlag.locationReporting))) {
            LocationHelper locationHelper = new LocationHelper();
            locationHelper.addLocationInfo(this.deviceInfo, this.context, this.locationTracker);
        }
        scheduleAnrMonitor(config);

    }

    public final void scheduleAnrMonitor(Config config) {
        if (this.featureFlags.isEnabled(FeatureFlag.anrDetection)) {
            try {
                AnrMonitorRunnable monitorRunner = new AnrMonitorRunnable(this.monitorContext, config);
                // Scheduled on the shared scheduler with the arguments 0 and 250; a
                // ProfilingException from constructing the runnable is only logged.
                this.scheduler.schedule(monitorRunner, TaskScheduler.TaskType.Anr, 0L,
                        250L);
            } catch (ProfilingException e) {
                logger.logException('e', "Failed scheduling AnrMonitorRunnable", e);
            }
        }
    }

    @Override
    public boolean execute() {
        // Another loader already holds the shared flag.
        if (!super.execute()){
            return false;
        }

        try {

            // With server fetching off, this applies the stored copy synchronously and releases
            // the flag before returning.
            loadConfiguration();
            EventImpl.resetCounters();
            return true;
        } catch (Exception e) {
            logger.log('e', "Agent startup failed with exception %s", e.getMessage());
            notifyFailure(e);
            // Released here because a failed start produces no fetch callback to release it.
            AgentConfigLoader.setFetchInProgress(false);
            return false;
        }
    }

}
