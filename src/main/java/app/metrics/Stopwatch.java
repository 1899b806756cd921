/*
 * Accumulates wall-clock milliseconds over start/stop cycles; the total changes only on stop.
 */
package app.metrics;

public class Stopwatch {
    public long startMark = 0;
    public long elapsedMs = 0;
    public volatile boolean running = false;

    public long getElapsedMs() {
        return elapsedMs;
    }

    public void stop() {
        if (running) {
            running = false;
            long now = System.currentTimeMillis();
            elapsedMs = now - startMark;
        }
    }

    public void start() {
        running = true;
        // Moving the mark back by the time already counted makes the next stop report the total,
        // e.g. 300 ms, then 200 ms more gives 500.
        startMark = System.currentTimeMillis() - elapsedMs; // aggregated
    }

}
