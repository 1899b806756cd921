/*
 * Runs UI actions on the Android main thread through a Handler. It either posts them and returns,
 * or blocks the caller on a per-call CancellableLatch until the action signals completion or a
 * timeout passes. Calls from the main thread run the action inline with no completion. Calls from
 * other threads are serialized on one lock. abort releases the current latch and refuses further
 * calls with AbortException until reset, and failures inside a waited action reach the caller as
 * UiActionException.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;
import app.agent.OutOfMemoryHandler;
import app.errors.AbortException;
import logging.Logger;
import logging.LoggerFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * a thread safe executor that runs {@link UiAction}s on the main thread, optionally blocking until they complete
  */
public class UiThreadExecutorImpl implements UiThreadExecutor {

	public static final Logger log = LoggerFactory
			.getLogger(UiThreadExecutorImpl.class);

	/**
	 * Each call posts a runner of its own, which releases the latch made for that call; the lock in
	 * execute keeps calls from overlapping.
	 */
	public class UiActionRunner implements Runnable, Completion {

		public UiAction action;

		/**
		 * The initializer reads uiLatch when the runner is built, so execute must assign the new
		 * latch before creating the runner.
		 */
		public final CancellableLatch latch = uiLatch;

		/**
		 * Set on the main thread when the action throws or on interrupt, then read and cleared by
		 * the waiting caller.
		 */
		public AtomicBoolean failed = new AtomicBoolean(false);

		public volatile boolean waiting;

		@Override
		public void finish() {
			// Only counts down in waiting mode, where a caller is blocked on this call's latch.
			if (waiting) {
				latch.countDown();
			}
			// Drops the action once it has completed.
			this.action = null;
		}

		public void setAction(UiAction action) {
			if (action == null) {
				throw new IllegalArgumentException("UIAction must not be null!");
			}
			this.action = action;
		}

		public final void setWaiting(boolean waiting) {
			this.waiting = waiting;
		}

		@Override
		public void run() {

            log.log('d', "On UI thread about to execute action");

			// runAction is expected to call finish itself; when it throws, finish is called here
			// so the waiter is released instead of waiting out the timeout.
			try {
				action.runAction(this);
			} catch (Exception ex) {
                log.logException('e',
						"Exception while performing action on ui thread", ex);
				failed.set(true);
                this.finish();
			} catch (OutOfMemoryError err) {
				// An OutOfMemoryError goes to the handler without setting failed, so a waiting
				// caller does not get UiActionException for it.
				exceptionHandler.onOutOfMemory(err);
                this.finish();
			}


		}

	}

	/**
	 * Set by abort and cleared by reset; checked under the lock before each off-main-thread call.
	 */
	public volatile boolean stopped;
	public final MainThreadChecker mainThreadChecker;

	public final Object	lock = new Object();
	public final LatchFactory latchFactory;
	/**
	 * Replaced by each off-main-thread call; abort releases whichever latch is current.
	 */
	public CancellableLatch uiLatch;
	public final Handler handler;

	public UiActionRunner runner;
	public final OutOfMemoryHandler exceptionHandler;

	public UiThreadExecutorImpl(OutOfMemoryHandler exceptionHandler) {
		this(new LooperMainThreadChecker(), exceptionHandler,
				new Handler(Looper.getMainLooper()), new LatchFactory());
	}

	public UiThreadExecutorImpl(MainThreadChecker mainThreadChecker,
			OutOfMemoryHandler exceptionHandler, Handler handler, LatchFactory latchFactory) {
		super();
		this.mainThreadChecker = mainThreadChecker;
		this.exceptionHandler = exceptionHandler;
		this.handler = handler;
		this.latchFactory = latchFactory;
	}

	public static Logger getLog() {

		return log;
	}

	public void reset() {
		stopped = false;
	}
	
	public void run(UiAction action) {
		
		try {
			// An abort is logged here instead of being thrown.
			execute(action, false, -1);
		} catch (AbortException e) {
			log.logException('e', "UI execution aborted", e);
		}
	}

	public void runAndWait(UiAction action, long maxWait) throws AbortException {
		execute(action, true, maxWait);
	}

	public final void execute(final UiAction action, boolean waitForCompletion,
			long maxWaitMillis) throws AbortException {

		// On the main thread the action runs inline: no lock, no stopped check and no failure
		// flag, and exceptions from the action reach the caller directly.
		if (mainThreadChecker.isMainThread()) {

			getLog().log('d', "Already running on UIThread");
			runDirectly(action);

		} else {

			// The lock is held through the wait, so a second caller blocks until the first call
			// completes or times out.
			synchronized (lock) {
				
				if (stopped) {
					throw new AbortException();
				}
				
				uiLatch = latchFactory.newLatch(1);

				runner = new UiActionRunner();
				runner.setAction(action);
				runner.setWaiting(waitForCompletion);
				handler.post(runner);

				// A maxWaitMillis of zero or less makes the await return at once, so onTimeout
				// runs unless the action has already finished.
				if (waitForCompletion) {

					String threadName = Thread.currentThread().getName();

					try {
						log.log('d', "Thread %s is about to wait for UIThread execution completion using lock %d",
								threadName, uiLatch.hashCode());
						
						// On timeout the action is only told via onTimeout(); it may still run
						// later on the main thread.
						if (!uiLatch.await(maxWaitMillis,
								TimeUnit.MILLISECONDS)) {
							action.onTimeout();
						}

						log.log('d', "Thread %s after ui thread execution action", threadName);

					} catch (AbortException e) {
						log.logException('e', "Thread %s aborted by sdk.", e,
								threadName);
						
						throw e;
					} catch (InterruptedException e) {
						log.logException('e', "Thread %s interrupted when waiting for ui execution", e,
								threadName);
						Thread.currentThread().interrupt();
						// Marks the call failed after restoring the interrupt status, so the
						// caller gets UiActionException.
						runner.failed.set(true);
					} 

					// getAndSet clears the flag so it cannot carry over to a later call.
					if (runner.failed.getAndSet(false)) {
						log.log('e', "Failed executing action %s on ui thread.", action);
						
						throw new UiActionException();
					}
				}
			}
		}

	}

	public final void runDirectly(final UiAction action) {
		// With a null completion no latch is involved; SimpleUiAction skips finish in that case.
		action.runAction(null);
	}

	/**
	 * Releasing the latch makes a blocked runAndWait throw AbortException, and stopped rejects
	 * later off-main-thread calls until reset.
	 */
	public void abort() {
		
		if (uiLatch != null) {
			uiLatch.abort();
		}
		
		stopped = true;
	}

	/**
	 * Lets an action signal that it is done, which releases a waiting caller.
	 */
	public static interface Completion {
		public	void finish();
	}
	
	/**
	 * finish runs once run returns; when run throws, the runner marks the failure and then releases
	 * the waiter.
	 */
	public static abstract class SimpleUiAction implements UiAction {

		@Override
		public void runAction(Completion completion) {

			run();
			if (completion != null) {
				completion.finish();
			}
		}
		
		
		/**
		 * The action's work; it runs on the main thread.
		 */
		public abstract void run();

		@Override
		public void onTimeout() {
			// do nothing
			
		}

	}

}
