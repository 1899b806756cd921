/*
 * Loads, validates, stores and distributes the agent's JSON configuration. A static flag lets only
 * one loader run at a time: execute claims it, and onFetchCompleted or onFetchFailed release it.
 * loadConfiguration builds a base configuration from an asset file and the stored copy. It then
 * either replays the stored copy or asks the fetcher, whose callback leads subclasses into
 * applyConfiguration to validate, persist and report failures to the registered listeners. The
 * static configuration field is likewise shared by every loader instance.
 */
package app.monitor;

import android.content.Context;
import android.text.TextUtils;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FilterParser;
import app.config.MapConfiguration;
import app.config.SessionConfigManager;
import app.deviceinfo.DeviceInfo;
import logging.Logger;
import logging.LoggerFactory;
import agent.transport.ConfigFetcher;
import agent.transport.MetadataStore;
import agent.transport.SdkHelper;
import agent.transport.EventService;
import app.scheduler.TaskScheduler;
import app.navigation.ServiceLocator;
import app.locale.AssetReader;
import app.locale.ConfigPreferences;
import app.locale.JsonUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.errors.HookException;

public abstract class AgentConfigLoader implements LightModeController, ConfigFetcher.FetchCallback{
    public static final Logger log = LoggerFactory.getLogger(AgentConfigLoader.class);

    public final Collection<ErrorListener> listeners;
    public final TaskScheduler scheduler;
    public final ConfigPreferences storage;
    public final Context context;
    public final ConfigFetcher fetcher;
    public final boolean offlineAllowed;
    public final String assetFileName;
    public final AssetReader assetReader;
    public final boolean fetchFromServer;
    public final DeviceInfo deviceInfo;
    /**
     * Passed to the device filter's matches call when isDeviceExcluded checks the device, and
     * shared by all loaders because it is static.
     */
    public final static Set<String> excludedKeys = new HashSet(Collections.singletonList("performanceGrade"));
    /**
     * Static, so one flag guards every loader instance, startup and update alike; only one loader
     * can sit between execute and its fetch callback at a time.
     */
    public static final AtomicBoolean fetchInProgress= new AtomicBoolean(false);
    public final ServiceLocator serviceRegistry;
    public final SessionConfigManager validator;

    /**
     * Base configuration built from the asset file. It is static, set by loadConfiguration only
     * while still null, and then passed to transformConfig together with later configuration
     * strings.
     */
    public static Config configuration;

    public AgentConfigLoader(SessionConfigManager validatorParam, ConfigFetcher fetcherParam, Context contextParam, ConfigPreferences storageParam,
                             TaskScheduler schedulerParam, DeviceInfo deviceInfoParam, ServiceLocator serviceLocatorParam,
                             boolean offlineAllowedParam, String assetFileNameParam, AssetReader readerParam,
                             boolean serverFetchParam) {
        this.validator = validatorParam;
        this.fetcher = fetcherParam;
        this.context = contextParam;
        this.storage = storageParam;
        this.scheduler = schedulerParam;
        // Copy-on-write list, so the loops in notifyFailure and applyConfiguration iterate a
        // snapshot and listeners added during dispatch do not disturb them.
        this.listeners = new CopyOnWriteArrayList<ErrorListener>();
        this.serviceRegistry = serviceLocatorParam;
        this.offlineAllowed = offlineAllowedParam;
        this.deviceInfo = deviceInfoParam;
        this.assetFileName = assetFileNameParam;
        this.assetReader = readerParam;
        this.fetchFromServer = serverFetchParam;
    }

    public static void setFetchInProgress(boolean inProgress) {
        fetchInProgress.set(inProgress);
    }

    public boolean applyConfiguration(boolean isConfigurationFetched, String configFetchResult, String configStored) {
        // Only an exact, case-insensitive match of this message counts as a recoverable offline
        // error; any other failure text aborts below.
        boolean noInternetTransferError = isConfigurationFetched == false && "Network is unreachable"
                .equalsIgnoreCase(configFetchResult);

        if (!isConfigurationFetched) {
            // Example: the fetch failed with "network is unreachable" and offline use is allowed,
            // so the fetched text is dropped and configToLoad below becomes configStored.
            if (offlineAllowed && noInternetTransferError) {
                log.log('i', "Fetch config failed but offline execution is permitted and the error is recoverable");
                // fall back to the stored configuration
                configFetchResult = null;
            } else {
                log.log('e', "Application configuration does not exist on server and there is no local configuration on the device storage. aborting...");
                // The fetch result string becomes the exception message sent to every listener.
                notifyFailure(new java.net.ConnectException(configFetchResult));
                return false;
            }
        }

        // A fetch that succeeded but returned an empty string also falls back to the stored
        // string.
        String configToLoad = TextUtils.isEmpty(configFetchResult) ? configStored : configFetchResult;
        // With no base configuration, the string is validated on its own with mode 0 and persisted
        // only if it loads.
        if (!TextUtils.isEmpty(configToLoad) && (configuration == null || configuration.isEmpty())) {
            if (validator.loadConfig(configToLoad, 0)) {
                storeConfiguration(configToLoad);
            } else {
                notifyFailure(new IllegalArgumentException("Bad application configuration"));
                return false;
            }
        } else if (configuration != null && !configuration.isEmpty()) {
            // With a base configuration, the string is combined with it first, and this branch
            // runs even when configToLoad is empty; the untransformed string is what gets stored.
            String transformedConfig = validator.transformConfig(configuration, configToLoad, isSensitiveDataHardeningEnabled());
            if (validator.loadConfig(transformedConfig, 0)) {
                storeConfiguration(configToLoad);
            } else {
                notifyFailure(new IllegalArgumentException("Bad application configuration"));
                return false;
            }
        } else {
            // Reached only when there is neither a configuration string nor a base configuration.
            notifyFailure(new IllegalArgumentException("No application configuration"));
            return  false;
        }
        return true;
    }

    @Override
    public boolean execute(){
        // Succeeds only while no fetch is in progress; the subclasses return false at once when
        // this fails.
        return fetchInProgress.compareAndSet(false,true);
    }

    @Override
    public void onFetchCompleted(boolean isConfigurationFetched, String configFetchResult){
        // Released before subclasses apply the result, so a later execute can proceed even if
        // applying throws.
        fetchInProgress.set(false);
    }

    @Override
    public void onFetchFailed(Throwable throwable){
        fetchInProgress.set(false);
    }

    /**
     * Sends the configuration only to listeners whose getKeys contains its key, casting each
     * registered listener to ConfigSubscriber.
     */
    public void applyConfiguration(Config config) {
        Iterator<ErrorListener> it = listeners.iterator();
        while (it.hasNext()) {
            ConfigSubscriber listener = (ConfigSubscriber) it.next();
            Collection keys = listener.getKeys();
            if (keys.contains(config.getKey())) {
                listener.applyConfig(config);
            }
        }
    }

    public void clearStoredConfiguration() {
        storage.putString("clarisite_configuration", null);
    }

    public final void fetchConfiguration() {
        boolean useCurrent = !this.fetchFromServer;

        if (useCurrent) {
            String config = storage.getString("clarisite_configuration");
            log.log('d', "Using current existing configuration");
            // The stored string, possibly empty, is replayed synchronously as a successful fetch,
            // so the subclass callback runs before this method returns.
            onFetchCompleted(true, config);

        } else {
            log.log('d', "Attempting to fetch new configuration from server");
            // Asynchronous path: the fetcher reports back through onFetchCompleted or
            // onFetchFailed on this object.
            this.fetcher.fetch(this, SdkHelper.createUploader((EventService.SessionState) this.serviceRegistry.getService(26), this.serviceRegistry));
        }
    }

    public final boolean isSensitiveDataHardeningEnabled() {
        MetadataStore metadata = (MetadataStore) serviceRegistry.getService(3);
        // Missing metadata counts as disabled.
        return (boolean)metadata.getMetadataOrDefault("sensitiveDataHardeningConfiguration", false);
    }

    public void loadConfiguration() {
        String storedConfig = storage.getString("clarisite_configuration");
        String config = null;

        if (!TextUtils.isEmpty(storedConfig)) {
            log.log('d', "loaded configuration which was already stored to disk");
        }

        // The asset is read only while the shared configuration is still null, and a parse failure
        // leaves it null.
        if (!TextUtils.isEmpty(assetFileName) && configuration == null) {
            String localJson = assetReader.readAsset(assetFileName);
            if (!TextUtils.isEmpty(localJson)) {
                try {
                    log.log('d', "loading configuration from asset folder");
                    configuration = new MapConfiguration(JsonUtils.parseJsonToMap(localJson), 1);
                } catch (HookException e) {
                    log.log('w', "Failed building configuration from %s", assetFileName);
                }
            } else {
                log.log('s', "can't load config from assets folders %s", assetFileName);
            }
        }

        // Runs when either a base configuration or a stored string exists; mode 1 is used here,
        // where applyConfiguration uses 0.
        if (configuration != null || !TextUtils.isEmpty(storedConfig)) {
            try {
                config = validator.transformConfig(configuration,
                        storedConfig, isSensitiveDataHardeningEnabled());

                if (validator.loadConfig(config, 1)) {
                    MetadataStore metadata = (MetadataStore) serviceRegistry.getService(3);
                    // takeSnapshot defaults to true when the configuration lacks it.
                    metadata.putMetadata("domRecordingEnabled", (Boolean) validator.getConfig()
                            .getOrDefault("takeSnapshot", true));

                } else {
                    // A stored string that fails validation is erased so it is not merged again on
                    // the next load.
                    clearStoredConfiguration();
                }
            } catch (HookException e) {
                log.log('w', "Failed building configuration from %s, using default configuration", storedConfig);
            }
        }

        try {
            // Always runs, even when nothing could be loaded locally; with server fetching off, it
            // replays the stored copy instead.
            fetchConfiguration();
        } catch (RejectedExecutionException e) {
            log.log('w', "Fetching configuration is already underway.");
        }
    }

    public boolean applyFetchResult(boolean ok, String result) {
        // No stored fallback: a failed fetch, even an offline one, can succeed here only through
        // the shared base configuration.
        return applyConfiguration(ok, result, null);
    }

    /**
     * Returns true when monitoring should be skipped. That happens when
     * monitorSession is false, or when the device is excluded, in which case both flags are also
     * cleared.
     */
    public boolean shouldSkipMonitoring(Config config) {
        // A missing monitorSession key counts as false, so monitoring is skipped.
        if (!(boolean)config.getOrDefault("monitorSession", false)) {
            return true;
        }
        // The config object is changed in place, so anything reading it afterwards sees both flags
        // off.
        if (isDeviceExcluded(config)) {
            config.setValue("isDeviceMonitored", Boolean.valueOf(false));
            config.setValue("monitorSession", Boolean.valueOf(false));
            return true;
        }
        return false;
    }

    public void storeConfiguration(String serverJson) {
        Map<String, Object> serverConfig = JsonUtils.parseJsonToMap(serverJson);

        // Defaults to false when the server omits the key.
        boolean resolvePublicKeyPersistency = serverConfig.containsKey("resolvePublicKeyPersistency")
                ? (boolean) serverConfig.get("resolvePublicKeyPersistency") : false;

        // Example: without resolvePublicKeyPersistency the list holds key, challengeKey,
        // encryptedKey and encryptionPublicKey; with it true, encryptionPublicKey stays off the
        // list, and the rename map pairs that key with sdkId.
        java.util.List<String> defaultKeysToFilter = new ArrayList<String>();
        defaultKeysToFilter.add("key");
        defaultKeysToFilter.add("challengeKey");
        defaultKeysToFilter.add("encryptedKey");
        if (!resolvePublicKeyPersistency) {
            defaultKeysToFilter.add("encryptionPublicKey");
        }

        HashMap<String, String> keyRenameMap = new HashMap<String, String>();
        keyRenameMap.put("encryptionPublicKey", "sdkId");

        String filteredJson = JsonUtils.toJsonStringWithOverrides(serverConfig, keyRenameMap, defaultKeysToFilter);
        // Overwrites any earlier copy; loadConfiguration and StartupConfigLoader read it back
        // under the same key.
        this.storage.putString("clarisite_configuration", filteredJson);
    }

    public void notifyFailure(Throwable t) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ErrorListener listener = (ErrorListener) iterator.next();
            // Listeners are called in registration order, and an exception from one stops the rest
            // and propagates to the caller.
            listener.onError(t);
        }

    }

    public boolean isDeviceExcluded(Config config) {
        Config deviceConfig = config.getSection("device");
        // A missing or empty device section means no device is excluded.
        if (!deviceConfig.isEmpty()) {
            // The device counts as excluded when it does not match the filter built from the
            // device section.
            return !new FilterParser().parse(deviceConfig.toMap()).matches(deviceInfo, excludedKeys);
        }
        return false;
    }

}
