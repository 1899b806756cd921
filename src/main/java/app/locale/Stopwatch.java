/*
 * Measures elapsed wall-clock milliseconds between start and stop. stop resets the start time to
 * -1, so a stop without a start returns -1.
 */
package app.locale;

public class Stopwatch implements Timer {

    public long startTime = -1;

    @Override
    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public long stop() {
        if (this.startTime == -1) {
            return this.startTime;
        }
        long elapsedTime = System.currentTimeMillis() - this.startTime;
        this.startTime = -1;
        return elapsedTime;
    }
}
