package app.profiling;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A CPU sampler for one process: each sample is the share of one core (in percent) that the
 * process used since the sample before, read from the kernel's per-process statistics.
 */
public class ProfilingSettings {

    private static final File STAT = new File("/proc/self/stat");
    // the kernel counts process CPU time in clock ticks of 1/100 s (USER_HZ)
    private static final long TICKS_PER_SECOND = 100;

    private final List<Integer> samples = new ArrayList<>();
    /**
     * -1 means no starting point has been taken yet.
     */
    private long lastTicks = -1;
    private long lastTimeMs;

    public boolean isSupported() {
        return STAT.canRead();
    }

    /** Adds one sample; the first call only sets the starting point. */
    public void sample() {
        long ticks = readCpuTicks();
        // CPU time passes in real time, so the interval is read from the real clock as well
        long now = System.nanoTime() / 1_000_000;
        // An unreadable sample keeps the earlier starting point, so the next sample spans both
        // intervals.
        if (ticks < 0) {
            return;
        }
        synchronized (samples) {
            // Two calls in the same millisecond would divide by zero, so such a call only moves
            // the starting point.
            if (lastTicks >= 0 && now > lastTimeMs) {
                long cpuMs = (ticks - lastTicks) * 1000 / TICKS_PER_SECOND;
                // For example, 50 ticks over 1000 ms is 500 ms of CPU, or 50%. With several busy
                // cores a sample can exceed 100.
                samples.add((int) (cpuMs * 100 / (now - lastTimeMs)));
            }
            lastTicks = ticks;
            lastTimeMs = now;
        }
    }

    /** The samples gathered since the last call. */
    public List getCpuUsage() {
        synchronized (samples) {
            // The caller gets a copy, and the buffer starts empty for the next period.
            List<Integer> usage = new ArrayList<>(samples);
            samples.clear();
            return usage;
        }
    }

    /** User plus system time of this process, in clock ticks; -1 when it cannot be read. */
    private static long readCpuTicks() {
        try {
            String stat = new String(Files.readAllBytes(STAT.toPath()), StandardCharsets.US_ASCII);
            // the command name in parentheses may hold spaces: count the fields after it
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // fields 14 (utime) and 15 (stime) of the line: the 12th and 13th after the name
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            // A short or malformed line also lands here, through index or number format
            // exceptions.
            return -1;
        }
    }
}
