/*
 * Makes a fresh CancellableLatch with the requested count on each call.
 */
package app.scheduler;

public class LatchFactory {

	public CancellableLatch newLatch(int count) {
		return new CancellableLatch(count);
	}

}
