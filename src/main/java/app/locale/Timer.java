/*
 * Timing contract of start, then stop returning elapsed time; Stopwatch implements it.
 */
package app.locale;

public interface Timer {
    void start();
    long stop();
}
