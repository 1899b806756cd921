/*
 * Declares the scheduling operations, keyed by task type or capped by task limit, and the two
 * enums. Their flags decide which tasks survive lifecycle changes, and their limits decide how
 * many bounded tasks may be pending.
 */
package app.scheduler;

import app.errors.ProfilingException;

import java.util.concurrent.TimeUnit;

public interface TaskScheduler {
	void schedule(Runnable runnable, TaskType token, long delay, long interval);

	/**
	 * ScheduledTaskManager treats a timeout of -1 as no limit.
	 */
	void waitForTasks(long timeout, TaskType... types);

	void scheduleBounded(Runnable runnable, TaskLimit type, long delay,
			TimeUnit timeUnit) throws ProfilingException;

	void scheduleImmediate(Runnable runnable, TaskType token);

	void stopTask(TaskType token);

	void scheduleFull(Runnable runnable, TaskType token, boolean cancel,
			long timeDelay, boolean waitForCompletion, TimeUnit timeUnit,
			long waitTimeInSeconds);

	void scheduleOnce(Runnable runnable, TaskType token, boolean cancel,
			long timeDelay);

	/**
	 * persistent tasks keep running through onEnterBackground; critical ones survive stopTasks(false).
	 */
	public enum TaskType {
		/**
		 * Service is the only type that is both persistent and critical.
		 */
		Service(true, true),
		Event(false),
		Activity(false),
		StartScreen(false),
		Fragment(false),
		Popup(false),
		Custom(true),
		ProfileCpu(false),
		ProfileMemory(false),
		Anr(false),
		FlushEvents(true);

		public boolean persistent;
		public boolean critical = false;

		TaskType(boolean persistent) {
			this(persistent, false);
		}

		TaskType(boolean persistent, boolean critical) {
			this.persistent = persistent;
			this.critical = critical;
		}
	}

	public enum TaskLimit {
		/**
		 * At most 20 bounded Payload tasks may be pending at once.
		 */
		Payload(20);

		public int limit;

		TaskLimit(int limit) {
			this.limit = limit;
		}
	}

}
