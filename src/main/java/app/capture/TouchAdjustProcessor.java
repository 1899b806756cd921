package app.capture;

import app.event.EventRecord;
import app.event.EventTypes;
import app.navigation.ServiceLocator;

/**
 * The main chain's link between struggle detection and view info. The touch target is already
 * resolved by the gesture processor (with or without the view-relative search), so every event
 * goes on unchanged.
 */
public class TouchAdjustProcessor extends EventProcessor {
    /**
     * The flag is not kept; only the locator reaches the base class.
     */
    public TouchAdjustProcessor(ServiceLocator serviceLocator, boolean viewRelativeSearch) {
        super(serviceLocator);
    }

    @Override
    public ProcessResult process(EventRecord record, EventTypes.EventType type) {
        return ProcessResult.Processed;
    }
}
