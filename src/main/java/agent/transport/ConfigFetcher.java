package agent.transport;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.scheduler.TaskScheduler;
import errors.InvalidCertificateException;
import http.HttpResponse;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Fetches the configuration in the background, one fetch at a time. An answer other than 2xx, or
 * a network failure, reaches the callback as not fetched, with the status or the failure message;
 * an untrusted server certificate runs the breach listener first and fails the fetch.
 */
public class ConfigFetcher {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigFetcher.class);

    private final TaskScheduler scheduler;
    private final Task breachListener;
    private final EventService.SessionState sessionState;
    /**
     * True from a successful claim in fetch until just before a callback runs.
     */
    private final AtomicBoolean fetching = new AtomicBoolean();

    public ConfigFetcher(TaskScheduler scheduler, Task breachListener, EventService.SessionState sessionState) {
        this.scheduler = scheduler;
        this.breachListener = breachListener;
        this.sessionState = sessionState;
    }

    /**
     * @throws RejectedExecutionException while an earlier fetch is still under way
     */
    public void fetch(final FetchCallback callback, final Uploader uploader) {
        // The check and the claim are one atomic step, so two threads can never both start a
        // fetch.
        if (!fetching.compareAndSet(false, true)) {
            throw new RejectedExecutionException("A configuration fetch is already under way");
        }
        try {
            scheduler.scheduleOnce(new Runnable() {
                @Override
                public void run() {
                    runFetch(callback, uploader);
                }
            }, TaskScheduler.TaskType.Service, false, 0);
        } catch (RuntimeException e) {
            // Scheduling failed, so no run will ever clear the flag. Clearing it here lets a later
            // fetch start.
            fetching.set(false);
            callback.onFetchFailed(e);
        }
    }

    private void runFetch(FetchCallback callback, Uploader uploader) {
        boolean fetched;
        String result;
        try {
            HttpResponse response = uploader.fetchConfiguration();
            fetched = response.isSuccessful();
            result = fetched ? response.getBodyAsString() : response.getCode() + " " + response.getMessage();
        } catch (IOException e) {
            fetched = false;
            result = e.getMessage();
        } catch (InvalidCertificateException e) {
            // On every path the flag is cleared before any listener or callback runs, so a
            // callback may start the next fetch without being rejected.
            fetching.set(false);
            LOG.log('e', "Untrusted configuration server certificate");
            breachListener.execute();
            callback.onFetchFailed(e);
            return;
        } catch (RuntimeException e) {
            // Any other failure must also clear the flag, or every later fetch would be rejected.
            fetching.set(false);
            callback.onFetchFailed(e);
            return;
        }
        fetching.set(false);
        callback.onFetchCompleted(fetched, result);
    }

    public interface FetchCallback {
        void onFetchCompleted(boolean fetched, String result);

        void onFetchFailed(Throwable t);
    }
}
