/*
 * Runs tasks on a scheduled thread pool (three core threads by default) and tracks them in three
 * maps: one-shot futures by TaskType, repeating tasks by TaskType with the data needed to
 * reschedule them, and lists of pending futures per TaskLimit. scheduleFull and scheduleRepeating
 * throw ProfilingException when the token still has a pending tracked task, unless the caller asks
 * to cancel it first. Lifecycle callbacks drive the state: background suspends non-persistent
 * repeating tasks, foreground reschedules them, agent stop cancels all but critical types, and
 * queue dispatch cancels everything.
 */
package app.scheduler;

import app.locale.LocaleUtils;
import app.monitor.MonitorLifecycle;
import app.monitor.SenderListener;
import app.navigation.ServiceLocator;
import app.errors.ProfilingException;
import logging.Logger;
import logging.LoggerFactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduledTaskManager implements
		TaskScheduler, MonitorLifecycle, SenderListener, Closeable {

	public static final Logger log = LoggerFactory
			.getLogger(ScheduledTaskManager.class);
	/**
	 * One pool runs one-shot, repeating, bounded and immediate tasks alike.
	 */
	public final ScheduledExecutorService executor;
	/**
	 * Synchronized because pool threads read it in scheduleImmediate's wrapper and remove from it
	 * in waitForCompletion.
	 */
	public final Map<TaskType, ScheduledFuture> futures;
	/**
	 * Only touched inside the synchronized scheduleBounded and cancelBoundedTasks.
	 */
	public final Map<TaskLimit, List<ScheduledFuture>> boundedFutures;
	/**
	 * An entry outlives a suspend, with cancelled set; it is removed by stopTask, by cancel in
	 * scheduleRepeating, by ensureRepeatingTaskDone and by resumeRepeatingTask.
	 */
	public final Map<TaskType, RepeatingTask> repeatingTasks;

	public ScheduledTaskManager() {
		this(new ScheduledThreadPoolExecutor(3, new NamedThreadFactory()));
	}

	public ScheduledTaskManager(
			ScheduledThreadPoolExecutor scheduledThreadPoolExecutor) {
		super();
		scheduledThreadPoolExecutor.setMaximumPoolSize(3);
		executor = scheduledThreadPoolExecutor;
		futures = Collections.synchronizedMap(new EnumMap<>(TaskType.class));
		boundedFutures = new EnumMap<>(TaskLimit.class);
		repeatingTasks = new EnumMap<>(TaskType.class);

	}

	public void scheduleRepeating(final Runnable runnable, TaskType token,
			long timeDelay, long interval, boolean cancel) {

		if (cancel) {
			final RepeatingTask repeatingTask = repeatingTasks.remove(token);
			if (repeatingTask != null) {
				repeatingTask.getFuture().cancel(true);
			}
		}

		// Without cancel, a token whose periodic future is still live throws here. A fixed-delay
		// future only becomes done when cancelled or when a run throws, so suspended entries pass
		// and are replaced.
		ensureRepeatingTaskDone(token);

		// The interval runs from the end of one run to the start of the next: delay 1000 and
		// interval 5000 give a first run after 1 s, then one 5 s after each run finishes.
		ScheduledFuture scheduledFuture = executor.scheduleWithFixedDelay(
				runnable, timeDelay, interval, TimeUnit.MILLISECONDS);
		repeatingTasks.put(token, new RepeatingTask(runnable, scheduledFuture,
				timeDelay, interval));
	}

	public final void waitForCompletion(TaskType token, Future scheduledFuture,
			long timeInSeconds) {
		try {

			// -1 waits without limit; wait failures are logged and not rethrown to the caller.
			if (timeInSeconds != -1) {
				scheduledFuture.get(timeInSeconds, TimeUnit.SECONDS);
			} else {
				scheduledFuture.get();
			}

		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			log.logException('s',
					"Wait for task %s to complete failed due to exception", e,
					token.name());
		} finally {
			// This future's entry is dropped even if the wait failed or timed out, so the task may
			// still be running untracked.
			futures.values().remove(scheduledFuture);
		}

	}

	@Override
	public void schedule(final Runnable runnable, TaskType token, long timeDelay,
			long interval) {
		// Never cancels, so calling it again for a token with a live repeating task throws
		// ProfilingException.
		scheduleRepeating(runnable, token, timeDelay, interval, false);
	}

	@Override
	public void onEnterBackground(Object description) {
		log.log('i',
				"On application enter foreground, suspending needed tasks");

		// Suspending only cancels the future and keeps the entry, so onEnterForeground can reschedule it
		// with the same runnable, delay and interval.
		for (TaskType token : repeatingTasks.keySet()) {

			// Persistent types (Service, Custom, FlushEvents) keep running in the background.
			if (!token.persistent) {
				log.log('d', "Suspending task %s", token);
				suspendRepeatingTask(token);
			}

		}

	}

	@Override
	public void onQueueDispatched() {
		log.log('i', "On worked completed. stopping all tasks");
		// true also cancels the critical Service task.
		stopTasks(true);
	}

	@Override
	public void close() {
		// With ScheduledThreadPoolExecutor's default policies, pending delayed one-shot tasks
		// still run after shutdown while periodic ones stop; later schedule calls are rejected.
		executor.shutdown();
	}

	@Override
	public void onEnterForeground(Object description) {

		for (TaskType repeatable : TaskType.values()) {

			// Only entries cancelled by a suspend are resumed; containsKey guards the get against
			// null.
			if (!repeatable.persistent
					&& repeatingTasks.containsKey(repeatable)
					&& repeatingTasks.get(repeatable).cancelled) {
				log.log('d', "resuming task %s", repeatable);
				try {
					// A failure here is caught so the remaining types are still resumed.
					resumeRepeatingTask(repeatable);
				} catch (Exception e) {
					log.log('e',
							"Could not resume task %s after application entered foreground",
							repeatable);
				}
			}
		}
	}

	@Override
	public void waitForTasks(long millis, TaskType... types) {

		try {

			// Only one-shot futures are waited on; the first exception ends the loop, so later
			// types are not waited for.
			for (TaskType task : types) {

				Future scheduledFuture = futures.get(task);

				if (scheduledFuture != null) {

					if (millis != -1) {
						scheduledFuture.get(millis, TimeUnit.MILLISECONDS);
					} else {
						scheduledFuture.get();
					}
				}

			}

		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			log.logException('e', "Exception when waiting for task to complete", e);
		}

	}

	@Override
	public synchronized void scheduleBounded(Runnable runnable, TaskLimit type,
			long delay, TimeUnit timeUnit) throws ProfilingException {

		// This local list shadows the one-shot futures field.
		List<ScheduledFuture> futures = boundedFutures.get(type);

		if (futures == null) {
			futures = new ArrayList<>(type.limit);
		}

		Iterator<ScheduledFuture> iterator = futures.iterator();
		// Done includes cancelled, so after pruning only pending futures count toward the limit.
		while (iterator.hasNext()) {
			if (iterator.next().isDone()) {
				iterator.remove();
			}
		}

		// With Payload's limit of 20, a call made while 20 are pending throws; once one finishes,
		// the next call prunes it and schedules.
		if (futures.size() == type.limit) {
			throw new ProfilingException(type);
		}

		ScheduledFuture future = executor.schedule(runnable, delay, timeUnit);
		futures.add(future);

		// Needed because the list may have just been created.
		boundedFutures.put(type, futures);

	}

	@Override
	public void scheduleImmediate(final Runnable runnable, final TaskType token) {

		// Runs at once on a pool thread. The wrapper itself is not tracked, so stopTask cannot
		// cancel it.
		executor.schedule(new Runnable() {
			@Override
			public void run() {

				ScheduledFuture future = futures.get(token);

				if (future != null && !future.isDone()) {
					// Blocks this pool thread until the token's pending one-shot task ends;
					// waitForCompletion also drops that entry.
					waitForCompletion(token, future, -1);
				}

				runnable.run();
			}
		}, 0, TimeUnit.MILLISECONDS);

	}

	public void stopTasks(boolean cancelAll) {

		for (TaskType taskType : TaskType.values()) {

			// Service is the only critical type.
			if (taskType.critical && !cancelAll) {
				log.log('d',
						"ignoring task %s as it's critical to the sdk operation",
						taskType);
			} else {
				stopTask(taskType);
			}
		}

		// Bounded tasks are cancelled whatever cancelAll is.
		cancelBoundedTasks();

	}

	@Override
	public void stopTask(final TaskType token) {

		ScheduledFuture future = futures.get(token);

		if (future != null) {
			if (!future.isDone()) {
				log.log('d', "Removing running task %s", token);
				// false lets a run already in progress finish and only stops pending ones.
				future.cancel(false);
			}

			futures.remove(token);
		}

		RepeatingTask task = repeatingTasks.get(token);

		if (task != null) {
			log.log('d', "Removing repeatable task %s", token);
			// The cancelled flag is set too, but the entry is removed so onEnterForeground will
			// not resume it.
			task.cancel();
			repeatingTasks.remove(token);
		}

	}

	public final synchronized void cancelBoundedTasks() {

		for (TaskLimit taskLimit : TaskLimit.values()) {

			List<ScheduledFuture> boundedFuture = boundedFutures.get(taskLimit);

			if (boundedFuture != null) {
				log.log('d', "Removing bounded tasks %s", taskLimit);

				for (ScheduledFuture scheduledFuture : boundedFuture) {
					// Cancelling an already finished future has no effect.
					scheduledFuture.cancel(false);
				}

				boundedFutures.remove(taskLimit);
			}

		}

	}

	@Override
	public void scheduleFull(final Runnable runnable, final TaskType token,
			boolean cancel, long delay, boolean waitForCompletion,
			TimeUnit timeUnit, long waitTimeInSeconds) {

		if (cancel) {
			// Clears both the one-shot and the repeating entry for the token.
			stopTask(token);
		}

		// Throws ProfilingException while the token's previous one-shot task is pending; a
		// finished entry is dropped.
		ensureTaskDone(token);

		ScheduledFuture scheduledFuture = executor.schedule(runnable, delay,
				timeUnit);
		futures.put(token, scheduledFuture);

		if (waitForCompletion) {
			// Blocks the caller for up to waitTimeInSeconds, or without limit for -1.
			waitForCompletion(token, scheduledFuture, waitTimeInSeconds);
		}
	}

	@Override
	public void scheduleOnce(final Runnable runnable, final TaskType token,
			boolean cancel, long delay) {
		// The delay is in milliseconds, and the caller does not wait.
		scheduleFull(runnable, token, cancel, delay, false,
				TimeUnit.MILLISECONDS, -1);

	}

	@Override
	public void onAgentStarted(ServiceLocator locator) {

	}

	@Override
	public void onAgentStopped() {
		log.log('i', "On agent stopped. stopping all tasks which are not sdk critical");
		// false keeps Service running.
		stopTasks(false);
	}

	public final void ensureTaskDone(TaskType token) {
		try {
			ScheduledFuture task = futures.get(token);

			if (task != null) {

				if (!task.isDone()) {
					// Caught below and rethrown unchanged to the caller.
					throw new ProfilingException(token);
				}

				futures.remove(token);
			}
		} catch (Throwable thrown) {
			// Rethrows what was thrown, checked or not, without declaring it.
			throw sneakyThrow(thrown);
		}
	}

	public final void ensureRepeatingTaskDone(TaskType repeatable) {
		try {
			RepeatingTask task = repeatingTasks.get(repeatable);

			if (task != null) {
				if (!task.getFuture().isDone()) {
					throw new ProfilingException(repeatable);
				}

				repeatingTasks.remove(repeatable);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}

	}

	public final void resumeRepeatingTask(TaskType token) {

		// Removing first lets schedule's done-check pass, and the new entry starts with cancelled
		// false.
		RepeatingTask repeatingTask = repeatingTasks.remove(token);
		if (repeatingTask == null) {
			log.log('e', "No wrapper object with token %s", token);
			// onEnterForeground catches this and logs it.
			throw new NullPointerException("No wrapper object for key " + token);
		}

		schedule(repeatingTask.getTask(), token, repeatingTask.getDelay(),
				repeatingTask.getPeriod());

	}

	public final void suspendRepeatingTask(TaskType repeatable) {
		RepeatingTask repeatingTask = repeatingTasks.get(repeatable);
		if (repeatingTask != null) {
			repeatingTask.cancel();
		}

	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown; the return type lets
		// callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

	/**
	 * Keeps a repeating task's runnable, delay and period so it can be rescheduled after a
	 * suspend.
	 */
	public static class RepeatingTask {

		public final Runnable task;
		public final ScheduledFuture future;
		public final long delay;
		public final long period;
		/**
		 * Set only by cancel; onEnterForeground resumes entries where it is true.
		 */
		public boolean cancelled = false;

		public RepeatingTask(Runnable task, ScheduledFuture future, long delay,
				long period) {
			super();
			this.task = task;
			this.delay = delay;
			this.period = period;
			this.future = future;
		}

		public void cancel() {
			// false lets an iteration already running finish.
			this.future.cancel(false);
			cancelled = true;

		}

		public long getDelay() {
			return delay;
		}

		public long getPeriod() {
			return period;
		}

		public Runnable getTask() {
			return task;
		}

		public ScheduledFuture getFuture() {
			return future;
		}

	}

	/**
	 * Gives pool threads sequential, descriptive names.
	 */
	public static class NamedThreadFactory implements ThreadFactory {
		public final AtomicInteger threadCounter = new AtomicInteger(1);
		public final ThreadGroup group;
		public final String namePrefix;

		public NamedThreadFactory() {

			// Uses the security manager's thread group when one is installed, else the creating
			// thread's group.
			SecurityManager s = System.getSecurityManager();
			group = s != null ? s.getThreadGroup() : Thread.currentThread()
					.getThreadGroup();

			namePrefix = "Acme Thread : pool-1-thread-";

		}

		@Override
		public Thread newThread(Runnable r) {

			// Numbers start at 1, so the first thread's name ends in thread-1 followed by the
			// runnable's toString.
			int number = threadCounter.getAndIncrement();
			String runnableDescription = r != null ? r.toString() : "NULL";
			// A fixed US locale keeps the number's formatting the same on every device.
			String name = java.lang.String.format(LocaleUtils.getUsLocale(),
					"%s%d Runnable ID : -%s-", namePrefix, number,
					runnableDescription);

			Thread t = new Thread(group, r, name, 0);
			// New threads inherit daemon status and priority from the creating thread, so both are
			// reset to non-daemon and normal priority.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}

			getLog().log('i', "Constructing thread %s", name);

			return t;
		}
	}

	public static Logger getLog() {
		return log;
	}

}
