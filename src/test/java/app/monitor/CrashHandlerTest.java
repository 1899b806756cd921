package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.events.AppContext;
import app.events.ViewEventInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final List<ViewEventInfo> events = new ArrayList<>();
    private final List<Throwable> chained = new ArrayList<>();
    /**
     * The process-wide handler, put back in tearDown since the tests replace it.
     */
    private Thread.UncaughtExceptionHandler saved;

    private final AppContext appContext = new AppContext() {
        @Override
        public void addListener(Listener listener) {
        }

        @Override
        public void dispatchEvent(EventType eventType, ViewEventInfo info) {
            // Crashes must arrive only as Error events.
            assertEquals(EventType.Error, eventType);
            events.add(info);
        }
    };

    @Before
    public void setUp() {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // The static last-crash record is cleared so that a crash seen in another test does not
        // count as recursive here.
        CrashHandler.lastCrashRef = null;
        // The handler that was there before install records every throwable chained to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        CrashHandler.lastCrashRef = null;
    }

    @Test
    public void crashIsReportedOnceThenChainedToThePreviousHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler handler = new CrashHandler(new CrashReporter(appContext));
        // Starting the session installs it; a second install does not chain it to itself.
        handler.start();
        handler.install();
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, events.size());
        assertEquals("Crash", events.get(0).getTypeName());
        assertSame(crash, events.get(0).getProperty("exception"));
        assertEquals(Boolean.TRUE, events.get(0).getProperty("isFatalException"));
        assertSame(Thread.currentThread(), events.get(0).getProperty("thread"));
        // Chained exactly once, after being reported.
        assertEquals(1, chained.size());

        // The same throwable again within a minute is a recursive call: neither reported nor chained.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, events.size());
        assertEquals(1, chained.size());

        // Uninstall puts back the handler that was the default before install.
        handler.uninstall();
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void aFailingReporterStillChains() {
        // With a null context the report fails, yet the crash still reaches the earlier handler
        // and no event is recorded.
        CrashHandler handler = new CrashHandler(new CrashReporter(null));
        handler.install();
        RuntimeException crash = new RuntimeException("x");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, chained.size());
        assertTrue(events.isEmpty());
    }
}
