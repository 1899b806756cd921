package app.capture;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.event.EventRecord;
import app.event.EventTypes;

public class EventProcessorTest {

    private final List<String> ran = new ArrayList<>();

    /**
     * Logs "name:type" when run and returns the fixed result.
     */
    private EventProcessor processor(final String name, final EventProcessor.ProcessResult result) {
        return new EventProcessor() {
            @Override
            public ProcessResult process(EventRecord record, EventTypes.EventType type) {
                ran.add(name + ":" + type);
                return result;
            }
        };
    }

    @Test
    public void processedHandsOnAndDiscardStopsTheChain() throws Exception {
        EventProcessor first = processor("first", EventProcessor.ProcessResult.Processed);
        EventProcessor second = processor("second", EventProcessor.ProcessResult.Discard);
        first.setNext(second);
        second.setNext(processor("third", EventProcessor.ProcessResult.Processed));

        // A null record will do, since none of these processors read it; Processed hands on to the
        // next, Discard ends the chain before the third.
        first.execute(EventTypes.EventType.Touch, null);
        assertEquals("[first:Touch, second:Touch]", ran.toString());
    }
}
