/*
 * Static wrappers that call Invoker.invoke against HiddenCalls with fixed integer arguments.
 * callHidden returns the result and lets exceptions pass through. The other methods swallow every
 * Throwable: loadService always returns null, and each find method returns the result only when it
 * is a Class, else null.
 */
package app.locale;

import android.content.Context;

import app.scheduler.TaskScheduler;
import reflect.Invoker;

abstract public class ReflectionHelper {
	public static Object callHidden(Object hiddenClass) {

		return Invoker.invoke(HiddenCalls.class, hiddenClass, 0, 1, 2);
	}

	public static TaskScheduler loadService(Context context) {
		try { Invoker.invoke(HiddenCalls.class, context, 5, 5, 5, 5); } catch (Throwable ignored) {}
		return null;
	}

	public static Class findFirstClass() {
		try { Object o = Invoker.invoke(HiddenCalls.class, 0); if (o instanceof Class) {return (Class) o;}} catch (Throwable ignored) {}
		return null;
	}

	public static Class findSecondClass() {
		try { Object o = Invoker.invoke(HiddenCalls.class, 0, 1, 2, 3, 4, 5, 6); if (o instanceof Class) {return (Class) o;}} catch (Throwable ignored) {}
		return null;
	}

	public static Class findThirdClass() {;
		try { Object o = Invoker.invoke(HiddenCalls.class, 0, 1, 2, 3, 4, 5, 6);if (o instanceof Class) {return (Class) o;}} catch (Throwable ignored) {}
		return null;
	}
}
