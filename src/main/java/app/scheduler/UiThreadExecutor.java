package app.scheduler;

import app.errors.AbortException;

public interface UiThreadExecutor {

	/**
	 * runAction must call finish on the completion when it is non-null; onTimeout is called if the
	 * waiting caller times out.
	 */
	interface UiAction {
		void runAction(UiThreadExecutorImpl.Completion completion);
		void onTimeout();
	}
	
	void run(UiAction action);

	void runAndWait(UiAction action, long maxWait) throws AbortException;
	
	void abort();

	void reset();

	interface MainThreadChecker {
		boolean isMainThread();
	}

}
