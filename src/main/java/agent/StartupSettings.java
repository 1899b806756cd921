package agent;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.event.EventTypes;

/**
 * Configuration settings.
 * Creates new settings objects via {@link StartupSettings.Builder#create()}
 */
@SuppressWarnings("unused")
public class StartupSettings {
    /**
     * Built only through Builder, since the constructor is private. Fields are final, but the
     * exclusion list and userProperties are the Builder's own instances, not copies.
     */
    private final String reportUrl;
    private final JSONObject userProperties;
    private final String configurationUrl;
    private final boolean isInternalConfig;
    private final String appId;
    private final String certPath;
    /**
     * The activity is held weakly so the settings do not keep it alive. Its referent can become
     * null at any time.
     */
    private final WeakReference activityReference;
    private final Context applicationContext;
    private final boolean isHybridMode;
    private final boolean disableNewSessionizing;
    private final boolean isFragmentsSupported;
    private final String sdkType;
    private final String configPath;
    private final boolean permitOfflineExecution;
    private final boolean isAndroidXSupported;
    private final boolean isDisableNativeDetection;
    private final Map extraSettings;
    /**
     * This is the Builder's list itself, so screens added to that Builder after build() show up
     * here too.
     */
    private final List screensToExclude;
    private final boolean discardAllNativeScreens;
    private final Integer monitorSessionRatio;
    private final String cuid;
    private final boolean sensitiveDataHardeningAnalytics;
    private final boolean sensitiveDataHardeningConfiguration;
    private final Integer deviceMonitorSessionRatio;

    /**
     * Constructor
     * @param reportUrl the report url
     * @param configurationUrl  the configuration url
     * @param isInternalConfig  internal configuration flag
     * @param isHybridMode  hybrid mode flag
     * @param disableNewSessionizing  disable new sessionizing flag
     * @param isFragmentsSupported  fragments support flag
     * @param appId  Application id
     * @param userProperties  user properties
     * @param certPath certificate path
     * @param sdkType  the sdk type
     * @param activityReference  Activity instance
     * @param applicationContext  Application context
     * @param configurationPath  the configuration path
     * @param permitOfflineExecution  permit offline execution flag
     * @param isAndroidXSupported androidx support flag
     * @param disableNativeDetection disable native detection flag
     * @param extraSettings custom setting, optional
     * @param screensToExclude List of screens to exclude.
     * @param discardAllNativeScreens discard all native screens flag
     * @param monitorSessionRatio monitor session ratio
     * @param cuid user id
     * @param sensitiveDataHardeningAnalytics sensitive data hardening analytics flag
     * @param sensitiveDataHardeningConfiguration sensitive data hardening configuration flag
     * @param deviceMonitorSessionRatio device monitor session ratio
     */
    private StartupSettings(String reportUrl,
                            String configurationUrl,
                            boolean isInternalConfig,
                            boolean isHybridMode,
                            boolean disableNewSessionizing,
                            boolean isFragmentsSupported,
                            String appId,
                            JSONObject userProperties,
                            String certPath,
                            String sdkType,
                            WeakReference activityReference,
                            Context applicationContext,
                            String configurationPath,
                            boolean permitOfflineExecution,
                            boolean isAndroidXSupported,
                            boolean disableNativeDetection,
                            Map extraSettings,
                            List screensToExclude,
                            boolean discardAllNativeScreens,
                            Integer monitorSessionRatio,
                            String cuid,
                            boolean sensitiveDataHardeningAnalytics,
                            boolean sensitiveDataHardeningConfiguration,
                            Integer deviceMonitorSessionRatio,
                            EventTypes errorHandler) {
        this.reportUrl = reportUrl;
        this.userProperties = userProperties;
        this.configurationUrl = configurationUrl;
        this.isInternalConfig = isInternalConfig;
        this.appId = appId;
        this.certPath = certPath;
        this.activityReference = activityReference;
        this.applicationContext = applicationContext;
        this.isHybridMode = isHybridMode;
        this.disableNewSessionizing = disableNewSessionizing;
        this.isFragmentsSupported = isFragmentsSupported;
        this.sdkType = sdkType;
        this.configPath = configurationPath;
        this.permitOfflineExecution = permitOfflineExecution;
        this.isAndroidXSupported = isAndroidXSupported;
        this.isDisableNativeDetection = disableNativeDetection;
        this.extraSettings = extraSettings;
        this.screensToExclude = screensToExclude;
        this.discardAllNativeScreens = discardAllNativeScreens;
        this.monitorSessionRatio = monitorSessionRatio;
        this.cuid = cuid;
        this.sensitiveDataHardeningAnalytics = sensitiveDataHardeningAnalytics;
        this.sensitiveDataHardeningConfiguration = sensitiveDataHardeningConfiguration;
        this.deviceMonitorSessionRatio = deviceMonitorSessionRatio;
    }

    /**
     * Returns the context as an Activity.
     * @return context as activity if any otherwise null
     */
    public Activity getActivity() {
        // Null when no activity was set or it has since been collected.
        return null != this.activityReference? (Activity) this.activityReference.get() : null;
    }

    /**
     * Returns the context, if application context is null, try to get the context from the Activity
     * @return Context if any otherwise null
     */
    public Context getContext() {
        // An explicit application context wins. Otherwise the activity's Application is used, and
        // the result is null if neither is available.
        Context toReturn = this.applicationContext;
        if (null == toReturn) {
            Activity activity = null != this.activityReference? (Activity) this.activityReference.get() : null;
            toReturn = null != activity? activity.getApplication():null;
        }
        return toReturn;
    }

    /**
     * @return always null.
     */
    public EventTypes getErrorHandler() {
        return null;
    }

    public Map getExtraSettings() {
        return extraSettings;
    }

    /**
     * Called by the agent just before it reads toMap(); build() already fixed every value, so
     * there is nothing left to prepare.
     */
    public void prepare() {
    }

    /**
     * @return true if androidx is supported
     */
    public boolean isAndroidXSupported() {
        return isAndroidXSupported;
    }
    /**
     * Returns is disable native detection
     * @return boolean
     */
    public boolean isDisableNativeDetection() {
        return isDisableNativeDetection;
    }

    /**
     * to map
     * @return map
     */
    public Map toMap() {
        // Every field is put even when unset, so readers get null values rather than missing keys.
        // The key spellings ("appid", "cert", "CUID", "deviceMonitorSessionRation") are what
        // readers of this map see, so changing one changes the contract. extraSettings, the
        // activity and the context are not included.
        Map map = Collections.synchronizedMap(new HashMap());
            map.put("url",this.reportUrl);
            map.put("userProperties",this.userProperties);
            map.put("appid",this.appId);
            map.put("applicationConfigUrl",this.configurationUrl);
            map.put("isInternalConfig",this.isInternalConfig);
            map.put("isHybridMode", this.isHybridMode);
            map.put("disableNewSessionizing", this.disableNewSessionizing);
            map.put("cert",this.certPath);
            map.put("sdkType", this.sdkType);
            map.put("isFragmentsSupported", this.isFragmentsSupported);
            map.put("isAndroidXSupported", this.isAndroidXSupported);
            map.put("configPath", this.configPath);
            map.put("permitOfflineExecution", this.permitOfflineExecution);
            map.put("disableNativeDetection", this.isDisableNativeDetection);
            map.put("screensToExclude", this.screensToExclude);
            map.put("discardAllNativeScreens", this.discardAllNativeScreens);
            map.put("monitorSessionRatio", this.monitorSessionRatio);
            map.put("CUID", this.cuid);
            map.put("sensitiveDataHardeningAnalytics", this.sensitiveDataHardeningAnalytics);
            map.put("sensitiveDataHardeningConfiguration", this.sensitiveDataHardeningConfiguration);
            map.put("deviceMonitorSessionRation", this.deviceMonitorSessionRatio);
            // This key is always present with a null value.
            map.put("externalShoshanaEngine",null);
        return map;
    }

    @Override
    public String toString() {
        // getActivity() is used, so the output shows null once the activity is gone. extraSettings
        // is not printed.
        return "StartupSettings{"
                + "isInternalConfig=" + isInternalConfig
                + ", isHybridMode=" + isHybridMode
                + ", disableNewSessionizing=" + disableNewSessionizing
                + ", isFragmentsSupported=" + isFragmentsSupported
                + ", isAndroidXSupported=" + isAndroidXSupported
                + ", permitOfflineExecution=" + permitOfflineExecution
                + ", isDisableNativeDetection=" + isDisableNativeDetection
                + String.format(", reportUrl=%s",this.reportUrl)
                + String.format(", configurationUrl=%s",this.configurationUrl)
                + String.format(", appId=%s",this.appId)
                + String.format(", userProperties=%s", this.userProperties)
                + String.format(", certPath=%s", this.certPath)
                + String.format(", configPath=%s", this.configPath)
                + String.format(", activityContext=%s", getActivity())
                + String.format(", applicationContext=%s", this.applicationContext)
                + String.format(", cuid=%s", this.cuid)
                + String.format(", sdkType=%s", this.sdkType)
                + String.format(", sensitiveDataHardeningAnalytics=%s", this.sensitiveDataHardeningAnalytics)
                + String.format(", sensitiveDataHardeningConfiguration=%s", this.sensitiveDataHardeningConfiguration)
                + ", screensToExclude=" + this.screensToExclude
                + ", disableNativeScreenDetection=" + this.discardAllNativeScreens
                + ", monitorSessionRatio=" + this.monitorSessionRatio
                + ", deviceMonitorSessionRatio=" + this.deviceMonitorSessionRatio
                + '}';
    }

    /**
     * Builder of the start-up settings.
     */
    public static final class Builder {
        private String reportUrl;
        private String configurationUrl;
        private boolean internalConfig;
        private boolean hybridMode;
        private boolean disableNewSessionizing;
        /**
         * Fragment and AndroidX support start true; every other flag starts false. The ratio
         * fields are Integer and stay null until set.
         */
        private boolean fragmentsSupported = true;
        private boolean androidXSupported = true ;
        private boolean discardAllNativeScreens;
        private String appId;
        private String certPath;
        private WeakReference activityReference;
        private Context applicationContext;
        private String sdkType;
        private String configPath;
        private boolean permitOfflineExecution;
        private boolean disableNativeDetection;
        private Map extraSettings;
        /**
         * Created once per Builder. addScreensToExclude only appends, so duplicates are kept and
         * nothing is ever removed.
         */
        private final List screensToExclude = new ArrayList();
        private Integer monitorSessionRatio;
        /**
         * Starts as an empty JSONObject and is handed by reference to every settings object this
         * Builder builds.
         */
        private final JSONObject userProperties = new JSONObject();
        private String cuid;
        private boolean sensitiveDataHardeningAnalytics;
        private boolean sensitiveDataHardeningConfiguration;
        private Integer deviceMonitorSessionRatio;

        /**
         * Private constructor.
         */
        private Builder() {
        }


        /**
         * Creates a settings builder, see {@link #build()}.
         *
         * @return the object builder.
         */
        public static Builder create() {
            // The only way to get a Builder, since its constructor is private.
            return new Builder();
        }

        /**
         * Creates new startup settings.
         *
         * @return the settings.
         */
        public StartupSettings build() {

            // There is no validation, so appId, URLs and contexts may be null. Calling build()
            // more than once gives objects that share one exclusion list and one userProperties
            // object. The trailing null fills the unused error-handler slot.
            return new StartupSettings(
                    this.reportUrl,
                    this.configurationUrl,
                    this.internalConfig,
                    this.hybridMode,
                    this.disableNewSessionizing,
                    this.fragmentsSupported,
                    this.appId,
                    this.userProperties,
                    this.certPath,
                    this.sdkType,
                    this.activityReference,
                    this.applicationContext,
                    this.configPath,
                    this.permitOfflineExecution,
                    this.androidXSupported,
                    this.disableNativeDetection,
                    this.extraSettings,
                    this.screensToExclude,
                    this.discardAllNativeScreens,
                    this.monitorSessionRatio,
                    this.cuid,
                    this.sensitiveDataHardeningAnalytics,
                    this.sensitiveDataHardeningConfiguration,
                    this.deviceMonitorSessionRatio,
                    null
                    );
        }

        /**
         * Mark to discardAllNativeScreens
         * @return builder
         */
        public Builder discardAllNativeScreens() {
            this.discardAllNativeScreens = true;
            return this;
        }

        /**
         * Disables new sessionizing and marks the settings as hybrid mode.
         * @return builder
         */
        public Builder disableNewSessionizing() {
            this.hybridMode = true;
            this.disableNewSessionizing = true;
            return this;
        }

        /**
         * Mark the settings as internal.
         *
         * @return builder.
         */
        public Builder setInternalConfig() {
            this.internalConfig = true;
            return this;
        }

        /**
         * Set the activity context.
         *
         * @param activity the activity to use.
         * @return builder.
         */
        public Builder setActivity(Activity activity) {
            // Passing null still creates a reference, whose get() then returns null, the same as a
            // cleared one.
            this.activityReference = new WeakReference(activity);
            return this;
        }

        /**
         * Specify the application id.
         *
         * @param appId the application identifier.
         * @return builder.
         */
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Set the application context.
         *
         * @param applicationContext the application context.
         * @return builder.
         */
        public Builder setApplicationContext(Context applicationContext) {
            this.applicationContext = applicationContext;
            return this;
        }

        /**
         * Sets the custom user id.
         *
         * @param cuid                    any identifier for the visitor.
         * @return builder.
         */
        public Builder setCuid(String cuid) {
            this.cuid = cuid;
            return this;
        }

        /**
         * Sets SDK monitor session ratio
         *
         * @param monitorSessionRatio monitor ratio.
         * @return builder.
         */
        public Builder setMonitorSessionRatio(int monitorSessionRatio) {
            // Autoboxed to Integer. Once set, it can no longer go back to null.
            this.monitorSessionRatio = monitorSessionRatio;
            return this;
        }

        /**
         * An alternative report url.
         *
         * @param reportUrl the report url.
         * @return the builder.
         */
        public Builder setReportUrl(String reportUrl) {
            this.reportUrl = reportUrl;
            return this;
        }

        /**
         * Used for crafting sdk type
         * @param sdkType the sdk type
         * @return the builder
         */
        public Builder setSdkType(String sdkType) {
            this.sdkType = sdkType;
            return this;
        }

        /**
         * Adds screens to exclude.
         *
         * @param screenIds list of screens ids to exclude.
         * @return the builder.
         */
        public Builder addScreensToExclude(Collection screenIds) {
            // addAll throws NullPointerException for a null collection, leaving the list
            // unchanged.
            this.screensToExclude.addAll(screenIds);
            return this;
        }
    }
}
