/*
 * A CountDownLatch that abort can release early, making every await on it throw AbortException
 * instead of returning.
 */
package app.scheduler;

import app.errors.AbortException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CancellableLatch extends CountDownLatch {

	public volatile boolean aborted = false;

	public CancellableLatch(int count) {
		super(count);
	}

	public void abort() {

		// A latch that has already reached zero is left un-aborted, so its waiters return
		// normally.
		if (getCount() == 0) {
			return;
		}

		// The volatile flag is set before counting down, so released waiters see it.
		aborted = true;
		while (getCount() > 0) {
			countDown();
		}

	}

	@Override
	public void await() throws InterruptedException {

		super.await();

		if (aborted) {
			throw new AbortException();
		}
	}

	@Override
	public boolean await(long timeout, TimeUnit unit)
			throws InterruptedException {

		// A timed wait that ran out also throws if the latch was aborted meanwhile.
		boolean success = super.await(timeout, unit);

		if (aborted) {
			throw new AbortException();
		}

		return success;
	}

}
