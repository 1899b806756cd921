/*
 * Accepts every event unchanged by always returning Processed, whatever the event type.
 */
package app.capture;

import app.event.EventRecord;
import app.event.EventTypes;

public class PassThroughProcessor extends EventProcessor {
    @Override
    public EventProcessor.ProcessResult process(EventRecord next, EventTypes.EventType moment) {
        return EventProcessor.ProcessResult.Processed;
    }
}
