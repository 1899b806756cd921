/*
 * Combines the privacy rules of several matching screens into one ScreenPrivacyRules for a view.
 * The configured default screen supplies the starting name and rules; global, activity, each
 * fragment and the view-tag screen are then applied in that order, each only if it has a usable
 * name. A new screen is built when any source was applied, otherwise the configured screen
 * instance is returned unchanged.
 */
package app.monitor;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import app.locale.CollectionUtils;

public class ScreenMerger {
    /**
     * Rejects null, unnamed and 'defaultScreen' entries, so the default screen is never applied as
     * a source.
     */
    public final boolean isUsableScreen(ScreenPrivacyRules screen) {
        return screen != null && !TextUtils.isEmpty(screen.getScreenName()) && !"defaultScreen".equals(screen.getScreenName());
    }

    /**
     * Later sources win for name and mask strategy: global, then activity, then each fragment in order,
     * then the view tag. Mode and ratio take the maximum, and the boolean flags are OR-ed.
     */
    public ScreenPrivacyRules mergeScreens(ScreenPrivacyRules configuredScreen,
                                           ScreenPrivacyRules globalScreen,
                                           ScreenPrivacyRules activityScreen,
                                           List<ScreenPrivacyRules> fragmentScreens,
                                           ScreenPrivacyRules viewTagScreen) {

        String screenName = configuredScreen.getScreenName();
        Collection<MaskViewProperty> rules = configuredScreen.getRules();
        // A HashSet, so equal rules from different sources collapse into one; the configured
        // screen's rules are always included.
        Collection<MaskViewProperty> finalRules = new HashSet<>();
        if (rules != null) {
            finalRules.addAll(rules);
        }

        ScreenPrivacyRules finalScreen = configuredScreen;
        // Level starts at 0, not at the configured screen's level, and only activity, fragment and
        // view-tag screens raise it. Example: default level 2 with one activity of level 1 gives
        // 1; adding a fragment of level 3 makes it 3.
        int mode = 0;

        int maskStrategy = 0;
        boolean resolveOverMasking = false;
        boolean maskStrategyChanged = false;
        boolean overMaskingChanged = false;
        boolean excludeOnSwipe = false;
        double reduceOverMaskingRatio = 0.3d;

        // The global screen sets the flags, mask strategy and ratio outright, so its ratio is
        // taken even when below 0.3, but it never contributes a level.
        if (isUsableScreen(globalScreen)) {
            screenName = globalScreen.getScreenName();

            finalScreen = globalScreen;

            finalRules.addAll(globalScreen.getRules());
            excludeOnSwipe = globalScreen.isExcludeOnSwipe();
            maskStrategy = globalScreen.getMaskStrategy();
            maskStrategyChanged = true;
            resolveOverMasking = globalScreen.isResolveOverMasking();
            overMaskingChanged = true;

            reduceOverMaskingRatio = globalScreen.getReduceOverMaskingRatio();
        }

        if (isUsableScreen(activityScreen)) {
            screenName = activityScreen.getScreenName();

            finalScreen = activityScreen;
            if (activityScreen.getLevel() > mode) {
                mode = activityScreen.getLevel();
            }

            finalRules.addAll(activityScreen.getRules());

            // excludeOnSwipe and resolveOverMasking latch: once true from any source they stay
            // true.
            if (!excludeOnSwipe) {
                excludeOnSwipe = activityScreen.isExcludeOnSwipe();
            }

            // Mask strategy is overwritten by each usable source, so the last one applied wins.
            maskStrategy = activityScreen.getMaskStrategy();
            maskStrategyChanged = true;

            if (!resolveOverMasking) {
                resolveOverMasking = activityScreen.isResolveOverMasking();
            }
            overMaskingChanged = true;

            // After the global screen, the ratio only grows. Example: global 0.2, activity 0.5,
            // fragment 0.4 gives 0.5.
            if (activityScreen.getReduceOverMaskingRatio() > reduceOverMaskingRatio) {
                reduceOverMaskingRatio = activityScreen.getReduceOverMaskingRatio();
            }
        }

        if (!CollectionUtils.isNullOrEmpty(fragmentScreens)) {
            for (ScreenPrivacyRules fragment : fragmentScreens) {
                if (isUsableScreen(fragment)) {
                    screenName = fragment.getScreenName();

                    finalScreen = fragment;
                    if (fragment.getLevel() > mode) {
                        mode = fragment.getLevel();
                    }

                    finalRules.addAll(fragment.getRules());
                    if (!excludeOnSwipe) {
                        excludeOnSwipe = fragment.isExcludeOnSwipe();
                    }

                    maskStrategy = fragment.getMaskStrategy();
                    maskStrategyChanged = true;

                    if (!resolveOverMasking) {
                        resolveOverMasking = fragment.isResolveOverMasking();
                    }
                    overMaskingChanged = true;

                    if (fragment.getReduceOverMaskingRatio() > reduceOverMaskingRatio) {
                        reduceOverMaskingRatio = fragment.getReduceOverMaskingRatio();
                    }
                }
            }
        }

        if (isUsableScreen(viewTagScreen)) {
            screenName = viewTagScreen.getScreenName();

            finalScreen = viewTagScreen;
            if (viewTagScreen.getLevel() > mode) {
                mode = viewTagScreen.getLevel();
            }

            finalRules.addAll(viewTagScreen.getRules());
            if (!excludeOnSwipe) {
                excludeOnSwipe = viewTagScreen.isExcludeOnSwipe();
            }

            maskStrategy = viewTagScreen.getMaskStrategy();
            maskStrategyChanged = true;

            if (!resolveOverMasking) {
                resolveOverMasking = viewTagScreen.isResolveOverMasking();
            }
            overMaskingChanged = true;

            if (viewTagScreen.getReduceOverMaskingRatio() > reduceOverMaskingRatio) {
                reduceOverMaskingRatio = viewTagScreen.getReduceOverMaskingRatio();
            }
        }

        // Every applied source sets both change flags together, so this is true exactly when at
        // least one source was usable.
        boolean screenChanged = maskStrategyChanged || overMaskingChanged;

        if (screenChanged) {
            // The merged screen carries the combined rules in the first rules slot and null for
            // the other two collections.
            finalScreen = new ScreenPrivacyRules(screenName, mode, finalRules, null, null, excludeOnSwipe, maskStrategy, resolveOverMasking, reduceOverMaskingRatio);
        }

        return finalScreen;
    }
}
