package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import agent.transport.ServiceMetadataStore;
import agent.transport.UploadService;
import app.events.AppContext;
import app.events.ViewEventInfo;
import app.navigation.ViewStackManager;
import app.scheduler.ScheduledTaskManager;
import app.scheduler.TaskScheduler;
import window.hook.HookConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenNameTrackerTest {
    private final List<AppContext.EventType> events = new CopyOnWriteArrayList<>();
    private final ScheduledTaskManager scheduler = new ScheduledTaskManager();
    /**
     * The context records only the event types dispatched; listeners are ignored.
     */
    private final ScreenNameTracker tracker = new ScreenNameTracker(new AppContext() {
        @Override
        public void addListener(Listener listener) {
        }

        @Override
        public void dispatchEvent(EventType eventType, ViewEventInfo info) {
            events.add(eventType);
        }
    }, ViewStackManager.getInstance(), scheduler, true,
            new ServiceMetadataStore(RuntimeEnvironment.getApplication(), UploadService.class, new HashMap()));

    @After
    public void tearDown() {
        // Closing the scheduler and resetting the shared view stack keeps state from leaking into
        // the next test.
        scheduler.close();
        ViewStackManager.reset();
    }

    private void startAndWait(String name) {
        // Waits up to one second for the scheduled start task to run.
        tracker.scheduleStartScreen(name, 0);
        scheduler.waitForTasks(1000, TaskScheduler.TaskType.StartScreen);
    }

    @Test
    public void scheduledScreensBecomeCurrentAndReportedWithTheirHistory() throws Exception {
        startAndWait("Home");
        assertEquals("Home", tracker.getCurrentScreen());
        assertEquals(1, events.size());
        assertEquals(AppContext.EventType.StartScreenName, events.get(0));

        // The current screen asked again within 200 ms is a duplicate.
        tracker.scheduleStartScreen("Home", 0);
        scheduler.waitForTasks(1000, TaskScheduler.TaskType.StartScreen);
        assertEquals(1, events.size());

        // The sleep below outlasts this 50 ms delay before the previous screen is read.
        tracker.screenRenderDelayMs = 50;
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longName.append('x');
        }
        startAndWait(longName.toString());
        // A name of 300 characters is cut to 250.
        assertEquals(250, tracker.getCurrentScreen().length());
        Thread.sleep(100);
        assertEquals("Home", tracker.getPreviousScreen());

        // After the screen ends there is no current screen.
        tracker.endScreen();
        assertNull(tracker.getCurrentScreen());
        try {
            // A negative delay is rejected at once with IllegalArgumentException.
            tracker.scheduleStartScreen("Other", -1);
            fail("a negative delay is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The class names Search and Results become the fragment names.
     */
    public static class Search extends android.app.Fragment {
    }

    public static class Results extends android.app.Fragment {
    }

    @Test
    public void theShownActivitysResumedFragmentsNameTheScreen() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // commitNow makes both fragments present before the names are read; the last one added,
        // Results, is the best name.
        activity.getFragmentManager().beginTransaction().add(new Search(), "search").add(new Results(), "results").commitNow();
        ViewStackManager.getInstance().onActivityChanged(activity);
        ViewStackManager.getInstance().setHookConfig(new HookConfig(null, null, null, true, true));

        ScreenNameTracker.ScreenNamesState state = tracker.getScreenNamesState();
        assertEquals(Arrays.asList("Search", "Results"), state.getFragmentNames());
        assertEquals("Results", state.getBestName());
    }
}
