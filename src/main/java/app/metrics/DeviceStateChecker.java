/*
 * Decides whether device conditions allow work. Battery level, average download rate and average
 * screenshot duration are checked against thresholds from the "performanceThresholds" config
 * section, and then against an optional device filter. Network samples and snapshot durations
 * arrive through accumulateNetworkPerMs and onSnapshot and are summed in a single NetworkCounter.
 * Each time they arrive, the updated averages are pushed to the DeviceInfo sink. isDeviceStateOk
 * also folds the three readings into a performance grade that it writes to the same sink.
 */
package app.metrics;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FeatureCapabilities;
import app.config.FilterParser;
import app.config.QueryFilter;
import app.deviceinfo.DeviceInfo;
import app.locale.BatteryMonitor;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.FeatureFlag;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceStateChecker implements ConfigSubscriber {

    public final BatteryMonitor batteryProvider;
    public final DeviceInfo metricsSink;
    public final FeatureCapabilities featureFlags;
    public final NetworkCounter aggregator;
    public static final Logger logger = LoggerFactory.getLogger(DeviceStateChecker.class);
    /**
     * Upper limit for the average screenshot duration; a larger average fails the check. It is
     * also the denominator of the CPU term in computeScore.
     */
    public int cpuThreshold = 200;
    /**
     * Minimum average bitsPerMs, enforced only once at least one positive sample has been counted.
     */
    public int networkLevelThreshold = 5;
    public int batteryLevelThreshold = 15; //updated from config
    /**
     * Rate at which the network term of the score reaches its full 1.0; any faster rate is capped
     * there.
     */
    public int bestNetworkLevelThreshold = 400;
    /**
     * Stays null until a config has a "device" entry; a later config without that entry keeps the
     * previous filter.
     */
    public QueryFilter deviceFilter;

    /**
     * Device attributes handed to the filter when matching against the sink.
     */
    public static final Set<String> filteredDeviceKeys = new HashSet<>(Arrays.asList(
                            "manufacturer", "osName", "model",
                            "connection", "core", "ram"));

    public DeviceStateChecker(BatteryMonitor batteryProvider, DeviceInfo metricsSink, FeatureCapabilities featureFlags) {
        this.batteryProvider = batteryProvider;
        this.metricsSink = metricsSink;
        this.featureFlags = featureFlags;
        this.aggregator = new NetworkCounter();
    }

    /**
     * Relative distance of threshold below num, e.g. (100-15)/100 = 0.85. A threshold above num
     * gives 0.0 instead of a negative value; num of 0 divides a double by zero and gives NaN or
     * infinity, not an exception.
     */
    public final double computeRatio(int num, int threshold){
        double res = (num-threshold)/(double)num;
        if (res < 0.0) {
            res = 0.0;
        }
        return res;

    }

    /**
     * Averages three terms, each clipped to at most 1: battery bat/100, CPU
     * (cpuThreshold-cpu)/cpuThreshold, and network net/best. With the default thresholds, cpu 50,
     * net 100 and bat 80 give (0.25 + 0.75 + 0.8) / 3 = 0.6.
     */
    public double computeScore(int cpu_ms, int net_ms, int bat){
        final int MAX_BATTERY_PERCENT = 100;

        int best_network = bestNetworkLevelThreshold;

        // 1 - (100-bat)/100 reduces to bat/100, e.g. 80 → 0.8; a bat above 100 clips the ratio to
        // 0, so the term becomes 1.0.
        double batteryRatio = (1.0 - computeRatio(MAX_BATTERY_PERCENT, bat));

        double rest_ratio = computeRatio(cpuThreshold, cpu_ms) + batteryRatio;

        return ((1.0 - computeRatio(best_network, net_ms)) // Inverted of network computation
                + rest_ratio) / 3.0;
    }
    /**
     * Summary accumulation of the received network, with tracking for the count of occurrences
     *
     * @param bitsPerMs the number of bits per milli second downloaded
     */
    public void accumulateNetworkPerMs(int bitsPerMs){
        logger.log('d', "accumulateNetworkPerMsSum, bitsPerMs=%d", bitsPerMs);
        // The counter drops samples that are zero or negative, but the sink is still refreshed
        // with the unchanged average.
        aggregator.addBitsPerMs(bitsPerMs);
        metricsSink.setAvgNetwork(aggregator.getAvgBitsPerMs());
    }

    /**
     * Summary accumulation of the time it takes to take a screenshot
     *
     * @param duration the screenshot duration
     */
    public void onSnapshot(long duration) {
        logger.log('d', "onSnapshot, duration=%d", duration);
        aggregator.addScreenshotDuration(duration);
        metricsSink.setAvgCPU(aggregator.getAvgScreenshotDuration());
        // Divides the number of recordScreenshot calls by the number of onSnapshot calls, e.g. 3
        // and 4 give 0.75.
        metricsSink.setMemRatio(aggregator.getAvgScreenshotFloat());
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    public int getCpuThreshold(){
        return cpuThreshold;
    }

    public void recordScreenshot(){
        aggregator.incrementScreenshotDurationFloat();
    }

    public boolean isDeviceStateOk() {
        // The provider's reading is scaled by 100 and truncated, e.g. 0.427 → 42.
        int batteryLevel = (int) (batteryProvider.getBatteryLevel() * 100);
        int cpuUsage = aggregator.getAvgScreenshotDuration();
        int networkLevel = aggregator.getAvgBitsPerMs();
        double score = computeScore(cpuUsage, networkLevel, batteryLevel);
        // The grade is written before the feature-flag check, so it is reported even when the
        // thresholds are not enforced.
        metricsSink.setPerformanceGrade((int) (score*100));

        // The checks run in a fixed order (flag, battery, network, screenshot duration, filter),
        // and the first failing one decides the result.
        if(!featureFlags.isEnabled(FeatureFlag.performanceThresholds)){
            logger.log('w', "performanceThresholds feature close - aggregator=%s", aggregator);
            return true;
        }
        if(batteryLevel < batteryLevelThreshold){
            logger.log('w', "low batteryLevel- aggregator=%s", aggregator);
            return false;
        }

        // Without samples the average is 0, which is below any positive threshold; the counter
        // guard keeps that case from failing the device.
        if (aggregator.getNetCounter() > 0 && aggregator.getAvgBitsPerMs() < networkLevelThreshold){
            logger.log('w', "low getAvgBitsPerMs - aggregator=%s", aggregator);
            return false;
        }

        if(aggregator.getAvgScreenshotDuration() > cpuThreshold) {
            logger.log('w', "high AvgScreenshotDuration - aggregator=%s", aggregator);
            return false;
        }
        QueryFilter filter = deviceFilter;
        // A filter match means the device is excluded, so a match returns false.
        if (filter != null && filter.matches(metricsSink, filteredDeviceKeys)) {
            logger.log('w', "filter aggregator=%s", aggregator);
            return false;
        }
        logger.log('d', "Device state look just fine aggregator=%s", aggregator);
        return true;
    }

    @Override
    public void applyConfig(Config config) {
        Config performanceConfig = config.getSection("performanceThresholds");
        // The values are cast to Integer, so a config value of any other type throws
        // ClassCastException.
        cpuThreshold = (Integer) performanceConfig.getOrDefault("cpuThreshold", 200);
        networkLevelThreshold = (Integer) performanceConfig.getOrDefault("networkLevel", 5);
        batteryLevelThreshold = (Integer) performanceConfig.getOrDefault("batteryLevel", 15);
        bestNetworkLevelThreshold = (Integer) performanceConfig.getOrDefault("bestNetworkLevelThreshold", 400);

        Map<String, Object> deviceFilterProps = (Map) config.getValue("device");
        if (deviceFilterProps != null) {
            this.deviceFilter = new FilterParser().parse(deviceFilterProps);
        }

        logger.log('d', "on config: snapshotDurationThreshold=%d, networkLevelThreshold=%d, batteryLevelThreshold=%d", cpuThreshold, networkLevelThreshold, batteryLevelThreshold);
    }

}
