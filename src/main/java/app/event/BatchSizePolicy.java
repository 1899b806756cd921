package app.event;

import app.config.Config;

import java.util.Collection;

/**
 * Takes the leading events whose sizes add up to at most a byte limit, and at least one, so an
 * event larger than the limit still leaves the queue.
 */
public class BatchSizePolicy implements SizePolicy {

    private final int maxBytes;

    private BatchSizePolicy(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public static BatchSizePolicy createForSdk(int maxBytes) {
        return new BatchSizePolicy(maxBytes);
    }

    public static BatchSizePolicy createFromConfig(Config config) {
        return createForSdk(config.getOrDefault("eventsBatchSizeLimitBytes", 424288));
    }

    @Override
    public int countEventsFitting(Collection events) {
        int count = 0;
        // A long, so adding many large sizes cannot overflow the sum.
        long bytes = 0;
        for (Object event : events) {
            bytes += ((EventSource) event).getSize();
            // count > 0 lets the first event through whatever its size; with a limit of 100 and
            // sizes 60, 30, 20 the count is 2.
            if (count > 0 && bytes > maxBytes) {
                break;
            }
            count++;
        }
        return count;
    }
}
