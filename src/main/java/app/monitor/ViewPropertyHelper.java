/*
 * Declares operations for resolving a view against screen privacy rules, looking up rules and
 * flags per screen-name state, and applying or removing masking modes on views.
 */
package app.monitor;

import android.util.Pair;
import android.view.View;

import agent.MaskingMode;
import app.metrics.ScreenNameTracker;

public interface ViewPropertyHelper {

    Pair resolveViewPair(View view, ScreenPrivacyRules rules, String value);

    boolean isVisibleBoundsFallback();

    ScreenPrivacyRules getScreenRules(ScreenNameTracker.ScreenNamesState state);

    void removeVisibilityFlags(View view, MaskingMode mode);

    int getFlagsFor(ScreenNameTracker.ScreenNamesState state);

    void applyVisibilityFlags(View view, MaskingMode mode);
}
