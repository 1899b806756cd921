package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.logging.LogLevel;
import app.threading.ThreadTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {
    /**
     * Exposes the protected setValue; "a" is the initial value every observer sees first.
     */
    private static final class Value extends ObservableValue {
        Value() {
            super("a");
        }

        void set(Object value) {
            setValue(value);
        }
    }

    @Test
    public void loggerProviders() throws Exception {
        LazyLoggerProvider provider = new LazyLoggerProvider("pets");
        Logger logger = provider.getValue();
        // The provider builds its logger once and returns that instance on every call.
        assertSame(logger, provider.getValue());
        logger.log(LogLevel.Warning, "m");
        logger.log(LogLevel.Error, new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pets");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("m", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // A throwable is logged as its stack trace, which starts with the exception's toString.
        assertTrue(logs.get(1).msg.startsWith("java.lang.IllegalStateException: boom\n\tat "));

        // Robolectric runs the test on the main looper thread; a freshly started thread is not the
        // main thread.
        assertTrue(logger.isOnMainThread());
        // An array lets the lambda hand its result back; join makes the write visible before it is
        // read.
        boolean[] onMain = {true};
        Thread thread = new Thread(() -> onMain[0] = logger.isOnMainThread());
        thread.start();
        thread.join();
        assertFalse(onMain[0]);

        ThreadTag main = (ThreadTag) new LazyFactoryProvider().getValue().createMainTag();
        assertEquals("main", main.getName());
        assertSame(Looper.getMainLooper(), main.getLooper());
    }

    @Test
    public void observableValueAndItsLiveData() {
        Value value = new Value();
        List<Object> seen = new ArrayList<>();
        Subscription subscription = value.observe(v -> {
            seen.add(v);
            return Unit.INSTANCE;
        });
        value.set("b");
        subscription.dispose();
        value.set("c");
        // "a" arrives on subscribe, "b" as a change, and "c" is missed because it came after
        // dispose.
        assertEquals(Arrays.asList("a", "b"), seen);

        LiveData<Object> live = LiveDataKt.asLiveData(value);
        List<Object> delivered = new ArrayList<>();
        Observer<Object> observer = delivered::add;
        live.observeForever(observer);
        value.set("d");
        // The LiveData delivers through the main looper, so nothing arrives until the looper
        // idles.
        assertTrue(delivered.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("d"), delivered);
        live.removeObserver(observer);
        value.set("e");
        shadowOf(Looper.getMainLooper()).idle();
        // With its last observer gone, the LiveData stops taking values from the source and keeps
        // "d".
        assertEquals("d", live.getValue());
    }

    @Test
    public void uniqueObserversSeeOnlyLaterValuesOnce() {
        UniqueObserverLiveData live = new UniqueObserverLiveData();
        live.setValue("old");
        List<Object> seen = new ArrayList<>();
        Observer<Object> observer = seen::add;
        live.observeForever(observer);
        live.observeForever(observer);
        live.setValue("new");
        // The value set before observing is not replayed, and registering the same observer twice
        // still delivers once.
        assertEquals(Collections.singletonList("new"), seen);
        live.removeObserver(observer);
        // One removal fully drops an observer that was registered twice.
        assertFalse(live.hasObservers());
    }

    @Test
    public void timeHelpers() {
        // Rounds half up to three places: 1.23456 gives 1.235.
        assertEquals("1.235", TimeKt.formatDecimal(1.23456, 3));
        // Truncates rather than rounds: 1.0009 s is 1000.9 ms, giving 1000.
        assertEquals(1000L, TimeKt.secondsToMillis(1.0009));
        // The default time zone is JVM-wide, so it is restored even if the assertion fails.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+2"));
            // GMT+2 is 2 * 3600 = 7200 seconds.
            assertEquals(7200, TimeKt.timeZoneOffsetSeconds());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
