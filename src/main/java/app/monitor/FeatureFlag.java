/*
 * Enumerates feature switches, each paired with a fixed rollout percentage set at declaration; the
 * shown values all lie between 0 and 100.
 */
package app.monitor;

public enum FeatureFlag {
    rawCapture(0),
    contentCapture(0),
    okhttpCapture(0),
    cpuProfiling(100),
    persistence(100),
    anrDetection(0),
    locationReporting(100),
    uploadByIds(0),
    batchReporting(100),
    clickmap(20),
    performanceThresholds(100),
    threadExecutor(0),
    maskingInfo(0);

    public final int rolloutPercent;

    FeatureFlag(int rolloutPercent) {
        this.rolloutPercent = rolloutPercent;
    }

    public int getRolloutPercent() {
        return rolloutPercent;
    }
}
