package app.capture;

import app.event.EventRecord;
import app.event.EventTypes;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;

/**
 * The main chain's link between the clickmap and text capture. Edit-text changes reach the agent
 * through the view adapters (EditTextAdapter), so every event goes on unchanged here.
 */
public class EditTextProcessor extends EventProcessor {
    /**
     * The view stack manager is not kept; only the locator reaches the base class.
     */
    public EditTextProcessor(ServiceLocator serviceLocator, ViewStackManager viewStackManager) {
        super(serviceLocator);
    }

    @Override
    public ProcessResult process(EventRecord record, EventTypes.EventType type) {
        return ProcessResult.Processed;
    }
}
