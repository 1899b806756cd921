package app.locale;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ThrowableUtils {

    /** The throwable's full stack trace, causes included, as printed. */
    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // A null throwable throws NullPointerException here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** One "at frame" line per element. */
    public static String stackTraceToString(StackTraceElement[] stackTrace) {
        StringBuilder builder = new StringBuilder();
        // A null array gives an empty string rather than throwing.
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                builder.append("\tat ").append(element).append('\n');
            }
        }
        return builder.toString();
    }

    /** How many frames of the current thread's stack run code of the named class. */
    public static int countStackOccurrences(String className) {
        int count = 0;
        // Names must match exactly, so a nested class is given by its binary name, such as
        // Outer$Inner; a recursive method counts once per frame.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(className)) {
                count++;
            }
        }
        return count;
    }
}
