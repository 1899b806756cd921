package app.capture;

import app.event.EventRecord;
import app.event.EventTypes;
import app.exception.InvalidDialogException;
import app.navigation.ServiceLocator;
import masking.Stage;

/**
 * One link of a processor chain: each processor works on the event record and either hands it on
 * to the next link or stops the chain.
 */
public abstract class EventProcessor implements Stage {

    /** Processed hands the record on to the next processor; Discard stops the chain. */
    public enum ProcessResult {
        Processed, Discard
    }

    protected ServiceLocator serviceLocator;
    /**
     * Holds the same locator as serviceLocator; both stay null with the no-argument constructor.
     */
    protected ServiceLocator context;
    protected boolean separator;
    private Stage next;

    public EventProcessor() {
    }

    public EventProcessor(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
        this.context = serviceLocator;
    }

    public abstract ProcessResult process(EventRecord record, EventTypes.EventType type) throws InvalidDialogException;

    /** Marks this processor as the first of its chain. */
    public void markSeparator() {
        separator = true;
    }

    @Override
    public void execute(EventTypes.EventType eventType, EventRecord eventRecord) throws InvalidDialogException {
        // Discard, or no next stage, ends the chain; the next stage gets this same record object,
        // so changes made here carry on.
        if (process(eventRecord, eventType) == ProcessResult.Processed && next != null) {
            next.execute(eventType, eventRecord);
        }
    }

    @Override
    public Stage getNext() {
        return next;
    }

    @Override
    public void setNext(Stage stage) {
        this.next = stage;
    }
}
