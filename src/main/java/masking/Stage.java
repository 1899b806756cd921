/*
 * One link in a singly linked chain: execute handles an event type and its record and may throw
 * InvalidDialogException, while getNext and setNext hold the following stage.
 */
package masking;

import app.exception.InvalidDialogException;
import app.event.EventRecord;
import app.event.EventTypes;

public interface Stage {
    void execute(final EventTypes.EventType eventType, EventRecord eventRecord) throws InvalidDialogException;

    Stage getNext();

    void setNext(final Stage stage);
}
