/*
 * Platform provider that returns a ThreadLocalRandomEngine when the Android SDK level is at least
 * UPSIDE_DOWN_CAKE or is unknown. In every other case it falls back to the parent's engine.
 */
package compat;

import android.os.Build;

import localrandom.ThreadLocalRandomEngine;
import platform.PlatformProvider;
import random.RandomEngine;

public class SdkGatedProvider extends PlatformProvider {

    private static final class SdkLevel {
        public static final Integer sdkInt;

        static {
            // SdkLevel reads the level reflectively once, when the class is first touched; any
            // exception, a non-Integer value, or a value of zero or less leaves it null.
            Integer sdk = null;
            try {
                Object raw = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                Integer value = raw instanceof Integer ? (Integer) raw : null;
                if (value != null && value.intValue() > 0)
                    sdk = value;
            } catch (Throwable ignored) {
            }
            sdkInt = sdk;
        }
    }

    private boolean supportsSdk(int minSdk) {
        Integer level = SdkLevel.sdkInt;
        // A null level counts as supported, so when the level cannot be read the thread-local
        // engine is chosen.
        return level == null || level.intValue() >= minSdk;
    }

    @Override
    public RandomEngine createEngine() {
        if (supportsSdk(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
            return new ThreadLocalRandomEngine();
        }
        return super.createEngine();
    }
}
