/*
 * Reports whether the calling thread's Looper is the Android main Looper.
 */
package app.scheduler;

import android.os.Looper;

public class LooperMainThreadChecker implements UiThreadExecutor.MainThreadChecker {

	@Override
	public boolean isMainThread() {

		return Looper.myLooper() == Looper.getMainLooper();
	}

}
