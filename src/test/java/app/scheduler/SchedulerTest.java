package app.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task scheduler and the UI-thread executor, driven from a caller thread as the agent does. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private final ScheduledTaskManager tasks = new ScheduledTaskManager();
    private final HandlerThread uiThread = new HandlerThread("ui");
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        tasks.close();
        uiThread.quit();
    }

    private static void await(CountDownLatch latch) {
        try {
            // The result of the five-second wait is ignored, so a latch that never opens lets the
            // test go on instead of hanging.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private UiThreadExecutorImpl executor() {
        // This starts the shared handler thread, so executor() may be called only once per test.
        uiThread.start();
        // The UI thread lingers after each release, as a busy main thread does.
        return new UiThreadExecutorImpl(() -> false, null, new Handler(uiThread.getLooper()), new LatchFactory() {
            @Override
            public CancellableLatch newLatch(int count) {
                return new CancellableLatch(count) {
                    @Override
                    public void countDown() {
                        super.countDown();
                        sleep(300);
                    }
                };
            }
        });
    }

    private UiThreadExecutor.UiAction action(final String name) {
        return new UiThreadExecutorImpl.SimpleUiAction() {
            @Override
            public void run() {
                // A null name makes the action throw, which gives the tests a failing action.
                if (name == null) {
                    throw new IllegalStateException("action failed");
                }
                ran.add(name);
            }
        };
    }

    @Test
    public void waitForTasksCountsMilliseconds() {
        CountDownLatch gate = new CountDownLatch(1);
        // The task blocks on gate until the end, so waitForTasks can only return through its
        // timeout.
        tasks.scheduleOnce(() -> await(gate), TaskScheduler.TaskType.Custom, false, 0);
        long start = System.currentTimeMillis();
        // 100 is read as milliseconds. The 2000 ms bound leaves room for a slow machine but rules
        // out a 100-second wait.
        tasks.waitForTasks(100, TaskScheduler.TaskType.Custom);
        assertTrue(System.currentTimeMillis() - start < 2000);
        gate.countDown();
    }

    @Test
    public void backToForegroundResumesTheSuspendedTasksAndKeepsTheOthers() {
        tasks.schedule(() -> { }, TaskScheduler.TaskType.Anr, 0, 60_000);
        // Entering background suspends Anr. ProfileCpu is scheduled afterwards, while in
        // background, so it is not among the suspended tasks.
        tasks.onEnterBackground(null);
        tasks.schedule(() -> { }, TaskScheduler.TaskType.ProfileCpu, 0, 60_000);
        ScheduledFuture running = tasks.repeatingTasks.get(TaskScheduler.TaskType.ProfileCpu).getFuture();

        tasks.onEnterForeground(null);

        // Returning to the foreground leaves ProfileCpu's future untouched and gives Anr a future
        // that is not done.
        assertSame(running, tasks.repeatingTasks.get(TaskScheduler.TaskType.ProfileCpu).getFuture());
        assertFalse(running.isDone());
        assertFalse(tasks.repeatingTasks.get(TaskScheduler.TaskType.Anr).getFuture().isDone());
    }

    @Test
    public void anImmediateTaskLeavesTheNextTaskOfItsTypeTracked() {
        CountDownLatch waiting = new CountDownLatch(1), done = new CountDownLatch(1),
                replaced = new CountDownLatch(1), immediate = new CountDownLatch(1);
        // get() on a task holds its waiter until the test has scheduled the next task.
        ScheduledTaskManager manager = new ScheduledTaskManager(new ScheduledThreadPoolExecutor(3) {
            @Override
            @SuppressWarnings("unchecked")
            protected <V> RunnableScheduledFuture<V> decorateTask(Runnable r, RunnableScheduledFuture<V> task) {
                return (RunnableScheduledFuture<V>) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {RunnableScheduledFuture.class}, (proxy, method, args) -> {
                            // Every call except get goes straight to the real task.
                            if (!method.getName().equals("get")) {
                                return method.invoke(task, args);
                            }
                            // Entering get opens waiting. done opens once the task has finished.
                            // get then holds until replaced, so the next Event task is scheduled
                            // before get returns.
                            waiting.countDown();
                            Object value = method.invoke(task, args);
                            done.countDown();
                            await(replaced);
                            return value;
                        });
            }
        });
        // This task keeps running until some caller enters get, so it is still in flight when
        // scheduleImmediate is called.
        manager.scheduleOnce(() -> await(waiting), TaskScheduler.TaskType.Event, false, 0);
        manager.scheduleImmediate(immediate::countDown, TaskScheduler.TaskType.Event);
        await(done);
        // Scheduled while get is held, this becomes the latest Event task before the immediate
        // task completes.
        manager.scheduleOnce(() -> { }, TaskScheduler.TaskType.Event, false, 0);
        replaced.countDown();
        await(immediate);

        // After the immediate task, the Event entry still tracks a future rather than being
        // cleared.
        assertNotNull(manager.futures.get(TaskScheduler.TaskType.Event));
        manager.close();
    }

    @Test
    public void everyPostedActionRunsOnceAndOnlyItsOwnFailureReachesAWaiter() throws Exception {
        UiThreadExecutorImpl executor = executor();
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the UI thread so the three run calls queue up behind it.
        new Handler(uiThread.getLooper()).post(() -> await(gate));
        executor.run(action("a"));
        // The failing action between a and b must not stop b from running.
        executor.run(action(null));
        executor.run(action("b"));
        gate.countDown();
        // This action is queued after the others, so when it returns a, b and c have all run, in
        // order.
        executor.runAndWait(action("c"), 5000);
        assertEquals(Arrays.asList("a", "b", "c"), ran);

        try {
            // A waiter receives the failure of its own action as UiActionException.
            executor.runAndWait(action(null), 5000);
            fail("the action threw");
        } catch (UiActionException expected) {
        }
        ran.clear();
        executor.runAndWait(new UiThreadExecutorImpl.SimpleUiAction() {
            @Override
            public void run() {
                sleep(500);
            }
        }, 50);
        executor.runAndWait(action("d"), 5000);
        assertEquals(Collections.singletonList("d"), ran);
    }
}
