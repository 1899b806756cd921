/*
 * Receives notice when an event record starts and when it ends, with a count.
 */
package app.monitor;

import app.event.EventRecord;

public interface EventListener {
    public void onEventStarted(EventRecord eventRecord);
    public void onEventEnded(EventRecord eventRecord, long eventCount);
}
