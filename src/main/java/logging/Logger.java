package logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's logger: writes to logcat under the owner's simple name. The level is a char:
 * 'v' verbose, 'd' debug, 'i' info, 'w' warning, 'e' error, and 's' for internal SDK failures,
 * logged as errors. Messages are String.format patterns; a bad pattern never throws.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /** A Throwable as the last argument, with no placeholder used for it, adds its stack trace. */
    public void log(char level, String format, Object... args) {
        // The trailing Throwable also stays in args, so a placeholder can still print it; e.g.
        // "failed %s" shows its toString plus the trace.
        Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        write(level, format(format, args), thrown);
    }

    public void logException(char level, String format, Throwable thrown, Object... args) {
        write(level, format(format, args), thrown);
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public String bytesToString(byte[] bytes) {
        return Arrays.toString(bytes);
    }

    private void write(char level, String message, Throwable thrown) {
        if (thrown != null) {
            message = message + '\n' + Log.getStackTraceString(thrown);
        }
        Log.println(priority(level), tag, message);
    }

    private static int priority(char level) {
        switch (level) {
            case 'v':
                return Log.VERBOSE;
            case 'd':
                return Log.DEBUG;
            case 'i':
                return Log.INFO;
            case 'w':
                return Log.WARN;
            default:
                // Unknown levels, 's' among them, log as errors.
                return Log.ERROR;
        }
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            // With no args the pattern is not parsed, so a literal '%' is kept as is. A null
            // format logs "null".
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A bad pattern logs the raw pattern and the arguments instead. For example, "%d
            // items" with "abc" gives "%d items [abc]".
            return format + " " + Arrays.toString(args);
        }
    }
}
