/*
 * Looks up the running Android Application by reflection, calling the static currentApplication
 * method of ActivityThread, so no Context has to be passed in. Any failure in that lookup is
 * logged at error level and turns into a null return, so callers must check the result for null.
 */
package agent;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Holder for the application context
 */
public abstract class AppContextHolder {

    /**
     * static instance of logger
     */
    private static final Logger logger = LoggerFactory.getLogger(AppContextHolder.class);

    /**
     * Returns the current application
     * @return Application or null if any issue occurs while getting it programatically
     */
    public static Application getCurrentApplication() {
        Application currentApplication = null;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = clazz.getMethod("currentApplication");
            // The receiver is null because currentApplication is static. If the result is not an
            // Application, the ClassCastException falls to the general catch below.
            currentApplication = (Application) method.invoke(null);
        } catch (ClassNotFoundException e) {
            logger.log('e',"Failed retrieving ActivityThread object", e);
        } catch (NoSuchMethodException e) {
            logger.log('e', "Failed retrieving method currentApplication from class ActivityThread", e);
        } catch (InvocationTargetException e) {
            logger.log('e', "Failed invoke method currentApplication from class ActivityThread", e);
        } catch (IllegalAccessException e) {
            logger.log('e', "Failed to invoke method currentApplication from class ActivityThread due to permission issues", e);
        } catch (Exception e) {
            logger.log('e',"General exception when trying to obtain Application object", e);
        }
        // Still null whenever any of the catch blocks above ran.
        return currentApplication;
    }
}
