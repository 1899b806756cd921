/*
 * Pairs two stopwatches, activityTimer and fragmentTimer, both created stopped at zero elapsed
 * time.
 */
package app.metrics;

public class ScreenTimerPair {

    public Stopwatch activityTimer = new Stopwatch();
    public Stopwatch fragmentTimer = new Stopwatch();

    public Stopwatch getFragmentTimer() {
        return fragmentTimer;
    }

    public Stopwatch getActivityTimer() {
        return activityTimer;
    }
}
