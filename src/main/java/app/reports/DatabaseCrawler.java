package app.reports;

import android.content.Context;

import logging.Logger;
import logging.LoggerFactory;

import java.util.Collection;

/**
 * Moves the events left in the disk backup (by earlier sessions or runs) back into the event
 * queue, one page at a time; each page leaves the backup once the queue has taken it.
 */
public class DatabaseCrawler implements Runnable {

    public static final Logger log = LoggerFactory.getLogger(DatabaseCrawler.class);

    /** The page size, the same amount the queue refills with at a time. */
    public static final int PAGE_SIZE = 15;

    private final EventStore eventStore;
    private final Context context;

    public DatabaseCrawler(EventStore eventStore, Context context) {
        this.eventStore = eventStore;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ReportStore reports = new ReportStoreFactory(context).createStore();
            // With an empty backup there is nothing to move.
            if (reports.isEmpty()) {
                return;
            }
            for (Object session : reports.getAllSessions()) {
                Collection page = reports.queryBySession((String) session, PAGE_SIZE);
                while (page != null && !page.isEmpty()) {
                    // Stops at the first refused or undeleted page, which stays in the backup for
                    // a later run. A page that was queued but not deleted is read again then.
                    if (!eventStore.enqueueChunk(page) || !reports.deleteEvents(page)) {
                        return;
                    }
                    // Each query starts from the front, which has moved because the previous page
                    // was deleted.
                    page = reports.queryBySession((String) session, PAGE_SIZE);
                }
            }
        } catch (Exception e) {
            log.logException('e', "Failed crawling the stored events", e);
            // Called only on an exception, not when a page is refused.
            eventStore.onCrawlingFailure();
        }
    }
}
