package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.errors.EventError;
import errors.CodedError;

/**
 * The public API before a start: what is swallowed, what is refused, what throws.
 */
@RunWith(RobolectricTestRunner.class)
public class FlushHandlerTest {
    @Test
    public void onlyCodeOneIsRecoverable() {
        // Only a CodedError with code 1 is recoverable. Another code, another error type or null
        // is not, and null does not throw.
        assertTrue(FlushHandler.isRecoverable(new CodedError(1, "retry")));
        assertFalse(FlushHandler.isRecoverable(new CodedError(2, "fatal")));
        assertFalse(FlushHandler.isRecoverable(new EventError("plain")));
        assertFalse(FlushHandler.isRecoverable(null));
    }

    @Test
    public void callsBeforeStartAreRefusedQuietly() throws Exception {
        FlushHandler.stop(); // the SDK is process-wide: a test run before this one may have left it running
        assertFalse(FlushHandler.isRunning());
        List<Throwable> errors = new ArrayList<>();
        assertFalse(FlushHandler.startSession(new FlushHandler.FlushCallback() {
            @Override
            public void onError(Throwable t) {
                errors.add(t);
            }

            @Override
            public void onComplete() {
                errors.add(null);
            }
        }));
        // The callback is called exactly once, through onError with an EventError; onComplete is
        // never called.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof EventError);
        assertFalse(FlushHandler.startSession(null));
        // A negative delay or a null event name throw only while running.
        FlushHandler.startScreenWithDelay("s", -1);
        FlushHandler.reportCustomEvent(null, null);
        // Without a session, these getters return null instead of throwing.
        assertNull(FlushHandler.getSessionId());
        assertNull(FlushHandler.getSessionUrl());
        assertNull(FlushHandler.getMetricsByType(0));
        // Stopping again leaves the process-wide SDK stopped for whichever test runs next.
        FlushHandler.stop();
    }
}
