/*
 * Wraps one private SharedPreferences file, opened at construction, for storing and reading
 * string, int and boolean settings by key.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPreferences {

    public SharedPreferences prefs;

    public ConfigPreferences(Context context) {
        prefs = context.getSharedPreferences("ClarisiteConfiguration.xml", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // Each put opens its own editor and uses apply, so the value is visible to reads at once
        // while the disk write finishes in the background.
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        // A missing key gives null; getBoolean likewise defaults to false.
        return getStringWithDefault(key, null);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBooleanWithDefault(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

}
