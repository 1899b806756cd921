package app.monitor;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import app.locale.CollectionUtils;

/**
 * Merges the screens matching the current activity, fragments and view tag into one set of rules.
 */
public class ScreenMerger {
    public final boolean isUsableScreen(ScreenPrivacyRules screen) {
        // The default screen never counts as a match, so it cannot override anything it is merged
        // into.
        return screen != null && !TextUtils.isEmpty(screen.getScreenName()) && !"defaultScreen".equals(screen.getScreenName());
    }

    /**
     * Later sources win for name and rank: global, then activity, then each fragment in order,
     * then the view tag. Mode and ratio take the maximum, and the boolean flags are OR-ed.
     */
    public ScreenPrivacyRules mergeScreens(ScreenPrivacyRules configuredScreen,
                                           ScreenPrivacyRules globalScreen,
                                           ScreenPrivacyRules activityScreen,
                                           List<ScreenPrivacyRules> fragmentScreens,
                                           ScreenPrivacyRules viewTagScreen) {

        String screenName = configuredScreen.getScreenName();
        Collection<MaskViewProperty> rules = configuredScreen.getRules();
        // A HashSet removes rules that are equal across screens. The configured screen's own rules
        // are the starting set.
        Collection<MaskViewProperty> finalRules = new HashSet<>();
        if (rules != null) {
            finalRules.addAll(rules);
        }

        ScreenPrivacyRules finalScreen = configuredScreen;
        // Starts at 0, so the configured screen's level and the global screen's level never raise
        // the result.
        int mode = 0;

        int rank = 0;
        boolean allowRecording = false;
        boolean rankChanged = false;
        boolean recordingChanged = false;
        boolean excludeOnSwipe = false;
        // For example, ratios of 0.3, 0.5 and 0.4 merge to 0.5. Values below the starting 0.3 are
        // never chosen unless the global screen sets a lower start.
        double reduceOverMaskingRatio = 0.3d;

        if (isUsableScreen(globalScreen)) {
            screenName = globalScreen.getScreenName();

            finalScreen = globalScreen;

            finalRules.addAll(globalScreen.getRules());
            excludeOnSwipe = globalScreen.isSensitive();
            rank = globalScreen.getRank();
            rankChanged = true;
            allowRecording = globalScreen.isAllowRecording();
            recordingChanged = true;

            // The global value replaces the start rather than being compared with it.
            reduceOverMaskingRatio = globalScreen.getSampleRate();
        }

        if (isUsableScreen(activityScreen)) {
            screenName = activityScreen.getScreenName();

            finalScreen = activityScreen;
            if (activityScreen.getLevel() > mode) {
                mode = activityScreen.getLevel();
            }

            finalRules.addAll(activityScreen.getRules());

            if (!excludeOnSwipe) {
                excludeOnSwipe = activityScreen.isSensitive();
            }

            rank = activityScreen.getRank();
            rankChanged = true;

            if (!allowRecording) {
                allowRecording = activityScreen.isAllowRecording();
            }
            recordingChanged = true;

            if (activityScreen.getSampleRate() > reduceOverMaskingRatio) {
                reduceOverMaskingRatio = activityScreen.getSampleRate();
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
                        excludeOnSwipe = fragment.isSensitive();
                    }

                    rank = fragment.getRank();
                    rankChanged = true;

                    if (!allowRecording) {
                        allowRecording = fragment.isAllowRecording();
                    }
                    recordingChanged = true;

                    if (fragment.getSampleRate() > reduceOverMaskingRatio) {
                        reduceOverMaskingRatio = fragment.getSampleRate();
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
                excludeOnSwipe = viewTagScreen.isSensitive();
            }

            rank = viewTagScreen.getRank();
            rankChanged = true;

            if (!allowRecording) {
                allowRecording = viewTagScreen.isAllowRecording();
            }
            recordingChanged = true;

            if (viewTagScreen.getSampleRate() > reduceOverMaskingRatio) {
                reduceOverMaskingRatio = viewTagScreen.getSampleRate();
            }
        }

        // Both flags are set together by every usable screen, so this is true exactly when at
        // least one screen matched.
        boolean screenChanged = rankChanged || recordingChanged;

        if (screenChanged) {
            // Unmask and encrypt lists are passed as null. All merged rules go into the single
            // rules collection.
            finalScreen = new ScreenPrivacyRules(screenName, mode, finalRules, null, null, excludeOnSwipe, rank, allowRecording, reduceOverMaskingRatio);
        }

        // With no usable screen, the configured screen object itself is returned.
        return finalScreen;
    }
}
