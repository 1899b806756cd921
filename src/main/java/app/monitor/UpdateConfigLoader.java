/*
 * Refetches configuration during a session and reports the new raw configuration to an update
 * callback. execute claims the shared fetch flag and starts a server fetch directly, without
 * loading anything locally. The callback applies the result without a stored fallback, and
 * failures are only logged, never sent to error listeners.
 */
package app.monitor;

import android.content.Context;

import app.agent.SafeSessionListener;
import app.config.SessionConfigManager;
import app.deviceinfo.DeviceInfo;
import logging.Logger;
import logging.LoggerFactory;
import agent.transport.ConfigFetcher;
import agent.transport.SdkHelper;
import agent.transport.EventService;
import app.scheduler.TaskScheduler;
import app.navigation.ServiceLocator;
import app.locale.ConfigPreferences;

public class UpdateConfigLoader extends AgentConfigLoader {
    public static final Logger logger = LoggerFactory.getLogger(UpdateConfigLoader.class);
    public final SafeSessionListener updateCallback;

    public UpdateConfigLoader(SessionConfigManager validator, ConfigFetcher fetcherParam, Context context, TaskScheduler schedulerParam,
                              DeviceInfo deviceInfoParam, ServiceLocator serviceLocatorParam,
                              boolean isOfflineAllowed, SafeSessionListener updateCallbackParam) {

        // No asset file or reader is given, and fetching from the server is always on.
        super(validator, fetcherParam, context, new ConfigPreferences(context), schedulerParam, deviceInfoParam,
                serviceLocatorParam, isOfflineAllowed, null, null, true);
        updateCallback = updateCallbackParam;
    }

    @Override
    public void onFetchFailed(Throwable throwable) {
        // Releases the shared flag; the failure itself is only logged.
        super.onFetchFailed(throwable);
        logger.log('s', "Fetching configuration for update could not start error %s", throwable.getMessage());

    }

    @Override
    public void onFetchCompleted(boolean isConfigurationFetched, String configFetchResult) {
        try {
            super.onFetchCompleted(isConfigurationFetched, configFetchResult);
            logger.log('d', "Received update configuration response %b from service " +
                            "app configuration",
                    isConfigurationFetched);
            // The update callback fires only when the fetched configuration validated and was
            // stored.
            if (applyFetchResult(isConfigurationFetched, configFetchResult)) {
                notifyConfigurationUpdated();
            }
        } catch (Exception e) {
            logger.log('s', "Exception %s after " +
                    "receiving update on configuration call back from server", e.getMessage());
        }

    }

    public final void notifyConfigurationUpdated() {
        // Passes the validator's raw configuration, not the fetched string.
        updateCallback.onConfigurationUpdated(this.validator.getRawConfig());
    }

    @Override
    public boolean execute() {

        if (!super.execute()){
            return false;
        }

        try {
            this.fetcher.fetch(this, SdkHelper.createUploader((EventService.SessionState) this.serviceRegistry.getService(26), this.serviceRegistry));
            return true;
        } catch (Exception e) {
            logger.log('e', "Agent startup failed with exception %s", e.getMessage());
            // Released here because a failed start produces no fetch callback to release it.
            AgentConfigLoader.setFetchInProgress(false);
            return false;
        }
    }

}
