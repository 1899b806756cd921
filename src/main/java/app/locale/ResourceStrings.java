package app.locale;

import android.content.Context;

import logging.Logger;
import logging.LoggerFactory;

abstract public class ResourceStrings {
    public static final Logger LOG = LoggerFactory.getLogger(ResourceStrings.class);

    /**
     * Get a string resource by its name.
     *
     * @param context       the application context.
     * @param resourceName The name of the resource.
     * @return The string resource, or null if it was not found or the read failed.
     */
    public static String getStringResource(Context context, String resourceName) {
        String value = null;

        try {

            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no string of that name exists, and the check below
            // turns that into a null result.
            int id = context.getResources().getIdentifier(resourceName, "string", packageName);

            if (id > 0) {
                value = context.getResources().getString(id);
            }
        } catch (Exception e) {
            // Any failure is logged and a null result is returned instead of the exception.
            LOG.log('e', "Failed to load resource = '%s'", resourceName, e);
        }

        return value;
    }
}
