/*
 * Looks up the manifest entry of one service class in this app's package to supply its meta-data,
 * its process name and a matching request factory. Meta-data reads go through an in-memory map.
 * The map fills lazily from the manifest, or all at once through load.
 */
package agent.transport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;


import java.util.Map;

import app.config.FeatureCapabilities;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.FeatureFlag;

public class ServiceMetadataStore implements MetadataStore {
    public static final Logger LOG = LoggerFactory.getLogger(ServiceMetadataStore.class);
    public final PackageManager packageManager;
    public final String packageName;
    public final Map metadataMap;
    public final Class serviceClass;
    public final FeatureCapabilities featureFlags;

    public ServiceMetadataStore(Context context, Class cls, Map metadata) {
        this(context, cls, metadata, null);
    }

    public ServiceMetadataStore(Context context, Class cls, Map metadata, FeatureCapabilities featureFlags) {
        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        serviceClass = cls;
        metadataMap = metadata;
        this.featureFlags = featureFlags;
    }

    @Override
    public String getProcessName() {
        final ServiceInfo serviceInfo = loadServiceInfo();
        return serviceInfo != null ? serviceInfo.processName : null;
    }

    @Override
    public Object getMetadata(String key) {
        Object value = metadataMap.get(key);
        // A key that is absent or stored as null falls back to the manifest. A value found there
        // is cached, but a key the manifest lacks is queried again on every call.
        if (value == null) {
            value = readMetadata(key);
        }
        if (value != null && !metadataMap.containsKey(key)) {
            metadataMap.put(key, value);
        }
        return value;
    }

    public final Object readMetadata(String key) {
        final ServiceInfo serviceInfo = loadServiceInfo();
        if (serviceInfo == null) {
            return null;
        } else {
            // Null both when the service is not declared and when it declares no meta-data.
            return serviceInfo.metaData == null ? null : serviceInfo.metaData.get(key);
        }
    }

    /**
     * Copies the service's manifest meta-data into the map; false when the service is not
     * declared.
     */
    public boolean load() {
        final ServiceInfo serviceInfo = loadServiceInfo();
        if (serviceInfo == null) {
            return false;
        }
        if (serviceInfo.metaData != null) {
            for (String key : serviceInfo.metaData.keySet()) {
                putMetadata(key, serviceInfo.metaData.get(key));
            }
        }
        return true;
    }

    @Override
    public ServiceHandler.RequestFactory createRequestFactory() {
        Class factoryClazz = selectFactoryClass();
        ServiceHandler.RequestFactory requestFactory;
        if (factoryClazz == IntentRequestFactory.class) {
            requestFactory = new IntentRequestFactory();
        } else if (factoryClazz == IntentServiceLauncher.class) {
            requestFactory = new IntentServiceLauncher(serviceClass);
        } else {
            // Reached only for ServiceInitializer, since selectFactoryClass returns just these
            // three classes.
            requestFactory = new ServiceInitializer();
        }
        return requestFactory;
    }

    @Override
    public Object getMetadataOrDefault(String key, Object defaultValue) {
        final Object value = getMetadata(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean isCustomProcess() {
        final String processName = getProcessName();
        // Example: package "pkg" with process "pkg:remote" gives true. A process equal to the
        // package name, or an undeclared service, gives false.
        return  processName != null
                && !this.packageName.equals(processName);
    }

    /**
     * The thread executor is used only when the flag is on and the service runs in the app's own
     * process; a store made with the three-argument constructor has no flags, so the flag counts as
     * off.
     */
    public Class selectFactoryClass() {
        if (featureFlags != null && featureFlags.isEnabled(FeatureFlag.threadExecutor) && !isCustomProcess()) {
            return ServiceInitializer.class;
        } else if (serviceClass == UploadService.class) {
            // Otherwise the service class decides. UploadService gets plain intent requests, and
            // any other class gets an IntentServiceLauncher built with that class.
            return IntentRequestFactory.class;
        } else {
            return IntentServiceLauncher.class;
        }
    }

    @Override
    public void putMetadata(String key, Object value) {
        // Null keys and values are dropped, so load skips manifest entries whose value is null.
        if (key == null || value == null) {
            return;
        }
        metadataMap.put(key, value);
    }

    public final ServiceInfo loadServiceInfo(){
        ServiceInfo serviceInfo = null;
        try {
            ComponentName serviceComponentName = new ComponentName(packageName, serviceClass.getName());
            serviceInfo = packageManager.getServiceInfo(serviceComponentName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            // Any failure here, including a service missing from the manifest, is logged at debug
            // level and turned into null. Callers treat null as no service info.
            LOG.logException('d', "Failed extracting ServiceInfo for Examplesoft service",e);
        }
        return serviceInfo;
    }
}
