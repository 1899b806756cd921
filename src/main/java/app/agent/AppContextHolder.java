/*
 * Holds the application Context process-wide through a static weak reference, so the holder alone
 * never keeps it alive. setContext stores it, getContext returns it or throws once it has been
 * collected or cleared, and isContextCleared tells callers when to set it again.
 */
package app.agent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public abstract class AppContextHolder {
    public static WeakReference<Context> reference;
    @NonNull
    public static Context getContext() {
        Context context = null;
        if (reference != null) {
            context = reference.get();
        }

        if (context == null) {
            throw new NullPointerException("Application Context isn't available at this time");
        }

        return context;
    }

    public static void setContext(@Nullable Context context) {
        // A null argument is ignored, so the earlier reference stays in place.
        if (context != null) {
            reference = new WeakReference<>(context);
        }

    }

    public static boolean isContextCleared() {
        return reference == null || reference.get() == null;
    }

    public static void clearContext() {
        if (reference != null) {
            reference.clear();
        }

    }
}
