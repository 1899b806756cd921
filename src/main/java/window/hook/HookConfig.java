package window.hook;

import app.config.AppSettings;
import app.hooks.HookCallbacks;

/**
 * What the window hooks work with: the callbacks that take a window's touches, the app settings,
 * the check of newly seen views, and whether fragments and androidx are supported.
 */
public class HookConfig {
    public final HookCallbacks callbacks;
    public final AppSettings settings;
    public final ViewChecker viewChecker;
    public final boolean fragmentsSupported;
    public final boolean androidXSupported;

    public HookConfig(HookCallbacks callbacks, AppSettings settings, ViewChecker viewChecker,
                      Boolean fragmentsSupported, Boolean androidXSupported) {
        this.callbacks = callbacks;
        this.settings = settings;
        this.viewChecker = viewChecker;
        // A null Boolean counts as false, so callers may pass null for either flag and these
        // fields never need unboxing.
        this.fragmentsSupported = Boolean.TRUE.equals(fragmentsSupported);
        this.androidXSupported = Boolean.TRUE.equals(androidXSupported);
    }

    public HookCallbacks getCallbacks() {
        return callbacks;
    }
}
