/*
 * Keeps per-screen privacy rules in a map keyed by stripped screen name and answers which masking
 * flags apply to a view. applyConfig reads the sensitiveData.android section, sets the level of
 * the seeded defaultScreen entry, then parseScreens rebuilds a global screen and one
 * ScreenPrivacyRules per configured screen from its mask, unmask and encrypt view lists.
 * applyVisibilityFlags and removeVisibilityFlags add single-view rules at runtime to a group
 * screen or to the view's activity screen. For lookups, mergeScreens combines global, activity,
 * fragment and view-tag screens through ScreenMerger, and resolveViewPair walks a view subtree
 * with MaskResolvingVisitor to pick the view whose flags decide masking.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import agent.ConfigFactory;
import agent.MaskingMode;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.locale.ClassNameUtils;
import app.locale.CollectionUtils;
import app.locale.MaskingConfig;
import app.locale.Transformer;
import logging.Logger;
import logging.LoggerFactory;
import masking.PathTracker;
import app.metrics.ScreenNameTracker;
import traversal.ViewTraverser;
import views.ViewUtils;

public class MaskingManager implements ViewPropertyHelper, ConfigSubscriber {
    public static final MaskingMode defaultFlags = ConfigFactory.withFlag(false).build();
    public static final Logger log = LoggerFactory.getLogger(MaskingManager.class);
    public static final MaskingMode defaultScreenFlags = ConfigFactory.builder().build();
    public static final MaskingMode maskViewFlags = MaskingMode.builder().build();

    public static final MaskingMode unmaskFlags = ConfigFactory.createEmpty().build();
    public static final MaskingMode unmaskViewFlags = ConfigFactory.createDefault().build();
    public static final MaskingMode encryptViewFlags = MaskingMode.builder().setMaskModeAll().build();
    /**
     * Held weakly so the manager does not keep the context alive; parseScreens skips all screen
     * parsing once it has been cleared.
     */
    public final WeakReference<Context> contextRef;
    public final ScreenMerger screenMerger;
    /**
     * Keys are names passed through stripPackageName; 'defaultScreen' is seeded in the constructor
     * and 'GLBX_digital_globalScreen' is added by parseGlobalConfig.
     */
    public final Map<String, ScreenPrivacyRules> screens;
    /**
     * Whitelist for the 'rules' entry of a view rule; parseViewRule discards the whole set if any
     * name in it is not listed here.
     */
    public final Set<String> allowedRules;
    public final ViewTraverser treeTraverser;
    public final MaskingConfig configParser;
    /**
     * Reported by isVisibleBoundsFallback(); reset from every config passed to applyConfig, even one with an
     * empty android section.
     */
    public boolean includeVisibleBoundsFallback = false;

    public MaskingManager(Context context, ViewTraverser treeTraverser) {
        this.contextRef = new WeakReference<>(context);
        this.screens = new HashMap<>();
        // Seeded so that lookups falling back to the default find an entry; level 2 and ratio 0.3
        // hold until applyConfig sets a configured level.
        screens.put("defaultScreen", new ScreenPrivacyRules("defaultScreen", 2, null, null, null, false, 0, false, 0.3));
        this.treeTraverser = treeTraverser;
        this.screenMerger = new ScreenMerger();
        this.configParser = MaskingConfig.getInstance();
        this.allowedRules = new HashSet<>(Collections.singletonList("hasBackgroundBitmapDrawable"));
    }

    /**
     * Describes a live view for matching against rules, with the negative marker false;
     * MaskResolvingVisitor calls it with defaultScreenFlags.
     */
    public static MaskViewProperty describeView(View view, String screenName, MaskingMode flags, boolean wantResId) {
        return buildViewInfo(view, screenName, flags, wantResId, false);
    }

    /**
     * Each optional attribute is read only when its flag bit is set, so a field stays null unless
     * asked for. Text, hint and input type come only from TextView instances that are not
     * EditText, and the tooltip is read only on API 26 or later.
     */
    public static MaskViewProperty buildViewInfo(View view, String screenName, MaskingMode flags, boolean wantResId, boolean negative) {
        String toolTipText = null;
        String text = null;
        String hint = null;
        String inputType = null;
        if (flags.isMaskMode3() && Build.VERSION.SDK_INT >= 26) {
            toolTipText = ViewUtils.toStringOrNull(view.getTooltipText());
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (!(view instanceof EditText)) {
                if (flags.isMaskMode4()) {
                    text = ViewUtils.toStringOrNull(textView.getText());
                }
                if (flags.isMaskMode5()) {
                    hint = ViewUtils.toStringOrNull(textView.getHint());
                }
                if (flags.isMaskMode6()) {
                    inputType = ViewUtils.inputTypeName(textView.getInputType());
                }
            }
        }
        String tag = null;
        Object viewTag = view.getTag();
        if (viewTag != null) {
            tag = viewTag.toString();
        }
        int viewId = ViewUtils.getViewId(view);
        // The resource name is looked up only when wantResId is set and the view has an id. The
        // selector slot takes the flags' selector when non-empty, otherwise the screen name
        // through emptyIfNull; path and rules are always empty, and the view's hashCode is stored.
        return new MaskViewProperty(
                viewId,
                (wantResId && viewId != View.NO_ID) ? ViewUtils.getViewIdResourceName(view) : null,
                flags.isMaskMode7() ? view.getContentDescription() : null,
                TextUtils.isEmpty(flags.getSelector()) ? PathTracker.emptyIfNull(screenName) : flags.getSelector(),
                Collections.<String>emptyList(),
                Collections.<String>emptySet(),
                flags.isMaskMode8() ? view.getClass().getSimpleName() : null,
                flags.isMaskMode9() ? tag : null,
                text,
                hint,
                inputType,
                toolTipText,
                view.hashCode(),
                flags,
                negative
        );
    }

    /**
     * Returns the most-specific {@link ScreenPrivacyRules} for {@code view}.
     * <ol>
     *   <li>Walk the {@link Context} chain of the view to find an {@link Activity}
     *       and return its screen rules.</li>
     *   <li>Otherwise do the same with the context of the view's first child.</li>
     *   <li>Fall back to {@code defaultScreen}.</li>
     * </ol>
     */
    public final ScreenPrivacyRules resolveViewScreen(View view) {
        if (view != null) {
            ScreenPrivacyRules rules = findActivityScreen(view.getContext());
            if (rules != null) return rules;
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                rules = findActivityScreen(((ViewGroup) view).getChildAt(0).getContext());
                if (rules != null) return rules;
            }
        }
        return screens.get("defaultScreen");
    }

    /**
     * Walk up to 10 levels of a {@link ContextWrapper} chain
     * looking for an {@link Activity}.  Returns the Activity's screen rules, or {@code null}
     * if no Activity is found within the limit.
     */
    public final ScreenPrivacyRules findActivityScreen(Context context) {
        int count = 0;
        Activity activity = null;
        // The && tests instanceof before count++, so the counter rises only for wrapper contexts
        // and at most 10 are examined. The walk continues past a found Activity and overwrites it
        // with any Activity deeper in the base-context chain, so the innermost wins. Example: a
        // ContextThemeWrapper whose base is an Activity whose base is not a ContextWrapper ends
        // after two passes holding that Activity.
        while (context instanceof ContextWrapper && (count++) < 10) {
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (activity != null) {
            // Screens are looked up by the Activity class's simple name, which getScreen passes
            // through stripPackageName like every stored key.
            return getScreen(activity.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Every name is resolved through getScreen, so null or empty names contribute no screen; when
     * nothing matches at all, the shared defaultScreen instance itself is returned.
     */
    public final ScreenPrivacyRules mergeScreens(String currentActivityScreenName,
                                                 List<String> fragmentScreenNames,
                                                 String viewTagScreenName) {
        ScreenPrivacyRules globalScreen = screens.get("GLBX_digital_globalScreen");
        ScreenPrivacyRules activityScreen = getScreen(currentActivityScreenName);
        List<ScreenPrivacyRules> fragmentScreens = null;
        // fragmentScreens stays null when there are no fragment names.
        if (!CollectionUtils.isNullOrEmpty(fragmentScreenNames))
            fragmentScreens = (List<ScreenPrivacyRules>) CollectionUtils.mapNonNull(fragmentScreenNames, new Transformer<String, ScreenPrivacyRules>() {
                @Override
                public ScreenPrivacyRules apply(String value) {
                    return getScreen(value);
                }
            });
        ScreenPrivacyRules viewTagScreen = getScreen(viewTagScreenName);
        ScreenPrivacyRules finalScreen = screens.get("defaultScreen");

        /*
        When the global screen is the only match, the merged screen keeps the
        default screen's mode; otherwise the mode derived from merging
        all matching rules is used.
        * */
        if (globalScreen != null || activityScreen != null
                || !CollectionUtils.isNullOrEmpty(fragmentScreens)
                || viewTagScreen != null) {
            ScreenPrivacyRules defaultRules = screens.get("defaultScreen");
            int defaultLevel = defaultRules.getLevel();
            finalScreen = screenMerger.mergeScreens(defaultRules, globalScreen, activityScreen, fragmentScreens, viewTagScreen);
            // ScreenMerger never takes a level from the global screen and starts from 0, so with
            // only the global screen matched the merged level would be 0; this restores the
            // default. Example: default level 2, only global present, merger gives 0, reset here
            // to 2. Because the global screen stored by parseGlobalConfig has a usable name, the
            // merger returns a fresh object here, so the shared default entry is not touched.
            if (globalScreen != null && activityScreen == null
                    && CollectionUtils.isNullOrEmpty(fragmentScreens)
                    && viewTagScreen == null) {
                finalScreen.setLevel(defaultLevel);
            }
        }
        return finalScreen;
    }

    @Override
    public boolean isVisibleBoundsFallback() {
        return includeVisibleBoundsFallback;
    }

    @Override
    public void applyVisibilityFlags(View view, MaskingMode flags) {
        log.log('s', "on hideView, view=%s, flags=%s", ViewUtils.describeView(view), flags);
        applyFlags(view, flags);
    }

    @Override
    public void removeVisibilityFlags(View view, MaskingMode flags) {
        log.log('s', "on unMaskView, view=%s, flags=%s", ViewUtils.describeView(view), flags);
        // markUnmasked is called on the caller's own flags object rather than a copy; null is
        // replaced by a freshly built default mode.
        if (flags != null) {
            flags.markUnmasked();
        } else {
            flags = ConfigFactory.createDefault().build();
        }

        applyFlags(view, flags);
    }

    public final void applyFlags(View view, MaskingMode flags) {
        ScreenPrivacyRules targetScreen;
        // A non-empty group routes the rule to a screen named after the group, created on first
        // use with the current default level; the map key is the stripped group name while the
        // screen keeps the full group string as its name. Without a group, the screen is found
        // from the view's contexts.
        if (!TextUtils.isEmpty(flags.getGroup())) {
            targetScreen = screens.get(ClassNameUtils.stripPackageName(flags.getGroup()));
            if (targetScreen == null) {
                targetScreen = new ScreenPrivacyRules(flags.getGroup(), getDefaultScreenMode(), null, null, null, false, 0, false, 0.3d);
                screens.put(ClassNameUtils.stripPackageName(flags.getGroup()), targetScreen);
            }
        } else {
            targetScreen = resolveViewScreen(view);
        }

        // Built with negative true and no screen name, so the selector comes from the flags or
        // stays empty.
        MaskViewProperty viewInfo = buildViewInfo(view, null, flags, false, true);

        targetScreen.addRule(viewInfo);
    }

    public final int getDefaultScreenMode() {
        return screens.get("defaultScreen").getLevel();
    }

    @Override
    public Pair<WeakReference<View>, MaskingMode> resolveViewPair(View view, ScreenPrivacyRules screen, String screenName) {
        // Three outcomes: an unmask result returns the view with defaultFlags; a sensitive match
        // that is not sensitive only by default is returned at once without a traversal; anything
        // else searches the subtree.
        MaskingMode flags = screen.resolveForView(view, screenName, false);
        if (flags.isUnmask()) {
            return new Pair<WeakReference<View>, MaskingMode>(new WeakReference<>(view), defaultFlags);
        }

        if (flags.isSensitive() && !flags.isSensitiveByDefault()) {
            return new Pair<WeakReference<View>, MaskingMode>(new WeakReference<>(view), flags);
        }

        MaskResolvingVisitor visitor = new MaskResolvingVisitor(view, screenName, screen);
        treeTraverser.traverse(view, visitor);
        return visitor.getResult();
    }

    @Override
    public int getFlagsFor(ScreenNameTracker.ScreenNamesState screenNames) {
        ScreenPrivacyRules screen = getScreenRules(screenNames);
        return screen != null ? screen.getLevel() : getDefaultScreenMode();
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public ScreenPrivacyRules getScreenRules(ScreenNameTracker.ScreenNamesState screenNames) {
        return mergeScreens(screenNames.getActivityName(),
                screenNames.getFragmentNames(),
                screenNames.getScreenName());
    }

    @Override
    public void applyConfig(Config newConfig) {
        Config config = newConfig.getSection("sensitiveData").getSection("android");
        includeVisibleBoundsFallback = config.getOrDefault("includeVisibleBoundsFallback", Boolean.FALSE);

        // The steps below run only for a non-empty section, so an empty one leaves all screens and
        // the default level as they were.
        if (config.size() == 0) {
            log.log('d', "android isn\u2019t configured");
            return;
        }

        // The default level is stored first and also passed to parseScreens as the fallback mode
        // for each configured screen.
        int defaultScreenMode = configParser.readMaskingMode(config);
        ScreenPrivacyRules defaultScreen = screens.get("defaultScreen");
        defaultScreen.setLevel(defaultScreenMode);

        parseScreens(config, defaultScreenMode);
    }

    public final Collection<MaskViewProperty> parseViewRules(Context context, Collection<Map<String, Object>> rules, boolean encryptRule, MaskingMode flags) {
        // Returns null, not an empty collection, for null or empty input; rules that parseViewRule
        // rejects are left out, so a non-empty input can still yield an empty list.
        if (CollectionUtils.isNullOrEmpty(rules)) {
            return null;
        }

        Collection<MaskViewProperty> viewRules = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            MaskViewProperty maskViewProperty = parseViewRule(context, rule, encryptRule, flags);
            if (maskViewProperty != null) {
                viewRules.add(maskViewProperty);
            }
        }
        return viewRules;
    }

    /**
     * Each present key's value is turned into text with String.valueOf, while 'path' and 'rules'
     * are cast to List<String> unchecked; the starting builder is derived from the caller's flags.
     */
    public final MaskViewProperty parseViewRule(Context context, Map<String, Object> ruleDefinition, boolean encryptRule, MaskingMode flags) {
        int viewId = View.NO_ID;
        String viewName = null;
        if (ruleDefinition.containsKey("id")) {
            viewName = String.valueOf(ruleDefinition.get("id"));
            // The 'id' text is resolved as a resource name in the given context; viewName keeps
            // that text whatever the lookup returns.
            viewId = ViewUtils.getResourceId(context, viewName);
        }

        String label = null;
        if (ruleDefinition.containsKey("accLabel"))
            label = String.valueOf(ruleDefinition.get("accLabel"));

        String selector = null;
        if (ruleDefinition.containsKey("selector"))
            selector = String.valueOf(ruleDefinition.get("selector"));

        List<String> path = null;
        if (ruleDefinition.containsKey("path"))
            path = (List<String>) ruleDefinition.get("path");

        Set<String> rule = null;
        if (ruleDefinition.containsKey("rules")) {
            rule = new HashSet<>((List<String>) ruleDefinition.get("rules"));
            // The set is kept only if every entry is in allowedRules; one unknown name discards
            // all of them, while an empty list stays as an empty set.
            if (!allowedRules.containsAll(rule))
                rule = null;
        }

        String className = null;
        if (ruleDefinition.containsKey("className"))
            className = String.valueOf(ruleDefinition.get("className"));

        String tag = null;
        if (ruleDefinition.containsKey("tag"))
            tag = String.valueOf(ruleDefinition.get("tag"));

        String text = null;
        if (ruleDefinition.containsKey("text"))
            text = String.valueOf(ruleDefinition.get("text"));

        String hint = null;
        if (ruleDefinition.containsKey("hint"))
            hint = String.valueOf(ruleDefinition.get("hint"));

        String inputType = null;
        if (ruleDefinition.containsKey("inputType"))
            inputType = String.valueOf(ruleDefinition.get("inputType"));

        String tooltip = null;
        if (ruleDefinition.containsKey("toolTipText"))
            tooltip = String.valueOf(ruleDefinition.get("toolTipText"));

        MaskingMode.OptionsBuilder builder = ConfigFactory.fromConfig(flags);

        // For encrypt rules the builder is replaced: a non-empty 'group' gives a builder for that
        // group with every mask mode set, a missing 'group' uses 'default-enc', and a present but
        // empty 'group' keeps the builder derived from flags.
        if (encryptRule) {
            if (ruleDefinition.containsKey("group")) {
                String group = String.valueOf(ruleDefinition.get("group"));
                if (!TextUtils.isEmpty(group))
                    builder = ConfigFactory.builderFor(group).setMaskModeAll();
            } else {
                String group = "default-enc";
                builder = ConfigFactory.builderFor(group).setMaskModeAll();
            }
        }

        // Accepts a Boolean or a String; Boolean.parseBoolean treats only 'true' in any letter
        // case as true, and values of other types leave the option unset.
        if (ruleDefinition.containsKey("omitAnalytics")) {
            Object analyticsValueObject = ruleDefinition.get("omitAnalytics");
            boolean analyticsValue = false;
            if (analyticsValueObject instanceof Boolean) {
                analyticsValue = ((Boolean) analyticsValueObject).booleanValue();
            } else if (analyticsValueObject instanceof String) {
                analyticsValue = Boolean.parseBoolean(String.valueOf(analyticsValueObject));
            }
            if (analyticsValue)
                builder.setOmitAnalytics();
        }

        // The value is upper-cased before TouchMode.valueOf; an unknown name is swallowed and NONE
        // is used, so a present touchMode key always sets some touch state.
        if (ruleDefinition.containsKey("touchMode")) {
            MaskingMode.TouchMode touchMode = MaskingMode.TouchMode.NONE;
            String touchModeString = String.valueOf(ruleDefinition.get("touchMode")).toUpperCase();
            try {
                touchMode = MaskingMode.TouchMode.valueOf(touchModeString);
            } catch (Throwable t) {
            }
            builder.setTouchState(touchMode);
        }

        // a rule with nothing to match a view against is dropped
        if (viewId == View.NO_ID && TextUtils.isEmpty(label) && TextUtils.isEmpty(selector)
                && TextUtils.isEmpty(className) && TextUtils.isEmpty(tag) && TextUtils.isEmpty(text)
                && TextUtils.isEmpty(hint) && TextUtils.isEmpty(inputType) && TextUtils.isEmpty(tooltip)
                && CollectionUtils.isNullOrEmpty(path) && CollectionUtils.isNullOrEmpty(rule)) {
            return null;
        }

        // Built with a null hash and negative true, the same marker applyFlags uses for runtime
        // rules.
        return new MaskViewProperty(viewId,
                viewName,
                label,
                selector,
                path,
                rule,
                className,
                tag,
                text,
                hint,
                inputType,
                tooltip,
                null,
                builder.build(),
                true);
    }

    /**
     * The global screen is created or replaced only when a list yields rules or either flag is
     * true; otherwise a global screen from an earlier config stays in the map. Its level is 0,
     * which ScreenMerger never reads from the global screen.
     */
    public final void parseGlobalConfig(Context context, Config config) {
        Config globalConfig = config.getSection("global");

        Collection<Map<String, Object>> maskedViews = globalConfig.getOrDefault("mask_views", Collections.<Map<String, Object>>emptyList());
        Collection<Map<String, Object>> unmaskedViews = globalConfig.getOrDefault("unmask_views", Collections.<Map<String, Object>>emptyList());

        Collection<MaskViewProperty> unmaskIds = parseViewRules(context, unmaskedViews, false, unmaskViewFlags);
        Collection<MaskViewProperty> maskIds = parseViewRules(context, maskedViews, false, maskViewFlags);

        boolean excludeOnSwipe = globalConfig.getOrDefault("excludeOnSwipe", Boolean.FALSE);
        boolean resolveOverMasking = globalConfig.getOrDefault("resolveOverMasking", Boolean.FALSE);
        // Defaults to 0.3, the same ratio the seeded default screen carries.
        double reduceOverMaskingRatio = globalConfig.getOrDefault("reduceOverMaskingRatio", 0.3d);
        if ((!CollectionUtils.isNullOrEmpty(maskIds)
                || !CollectionUtils.isNullOrEmpty(unmaskIds))
                || (excludeOnSwipe || resolveOverMasking)) {
            ScreenPrivacyRules screen = new ScreenPrivacyRules("GLBX_digital_globalScreen", 0, unmaskIds, maskIds, null, excludeOnSwipe, 0, resolveOverMasking, reduceOverMaskingRatio);
            screens.put("GLBX_digital_globalScreen", screen);
        }
    }

    public final void parseScreens(Config config, int defaultMode) {
        Context context = contextRef.get();
        if (context == null) {
            log.log('s', "cant parse config with null context");
            return;
        }

        // removeExpired runs on every screen first, so the rules copied forward from an old screen
        // below are taken after that pruning.
        for (Map.Entry<String, ScreenPrivacyRules> entry : screens.entrySet()) {
            entry.getValue().removeExpired();
        }

        parseGlobalConfig(context, config);

        Collection<Map<String, Object>> screensConfig = config.getOrDefault("screens", Collections.<Map<String, Object>>emptyList());

        log.log('d', "working on screens %s", screens);

        for (Map<String, Object> screenDef : screensConfig) {
            // The name is stripped here and again at put, so the containsKey lookup and the stored
            // key agree.
            String screenName = ClassNameUtils.stripPackageName(String.valueOf(screenDef.get("name")));
            Object generalRule = screenDef.get("mode");
            Object maskStrategyConfig = screenDef.get("mask_strategy");
            // mask_strategy and mode are stringified before parsing, so a missing key reaches the
            // parser as the string "null"; the mode parser also receives defaultMode.
            int maskStrategy = configParser.parseMaskStrategy(String.valueOf(maskStrategyConfig));

            int screenMode = configParser.parseMaskingMode(String.valueOf(generalRule), defaultMode);

            // Each list is parsed with its own base flags, and only encrypt_views goes through the
            // encrypt branch of parseViewRule; a missing list yields null.
            Collection<MaskViewProperty> unmask = parseViewRules(context, (Collection<Map<String, Object>>) screenDef.get("unmask_views"), false, unmaskViewFlags);
            Collection<MaskViewProperty> mask = parseViewRules(context, (Collection<Map<String, Object>>) screenDef.get("mask_views"), false, maskViewFlags);
            Collection<MaskViewProperty> encrypt = parseViewRules(context, (Collection<Map<String, Object>>) screenDef.get("encrypt_views"), true, encryptViewFlags);

            Object excludeOnSwipeRule = screenDef.get("excludeOnSwipe");
            boolean excludeOnSwipe = configParser.isTrue(excludeOnSwipeRule);

            List<MaskViewProperty> selectorRules = new ArrayList<>();
            // Rules held by an existing screen of the same name are copied onto the replacement so
            // they survive the rebuild.
            if (screens.containsKey(screenName)) {
                ScreenPrivacyRules oldScreen = screens.get(screenName);
                selectorRules.addAll(oldScreen.getRules());
            }

            Object resolveOverMaskingConfig = screenDef.get("resolveOverMasking");
            boolean resolveOverMasking = configParser.isTrueFlag(resolveOverMaskingConfig);

            Object reduceOverMaskingRatioConfig = screenDef.get("reduceOverMaskingRatio");
            double reduceOverMaskingRatio = configParser.toDouble(reduceOverMaskingRatioConfig, 0.3d);

            ScreenPrivacyRules privacyRules = new ScreenPrivacyRules(screenName, screenMode, unmask, mask, encrypt, excludeOnSwipe, maskStrategy, resolveOverMasking, reduceOverMaskingRatio);
            privacyRules.addRules(selectorRules);

            screens.put(ClassNameUtils.stripPackageName(screenName), privacyRules);
        }
    }

    /**
     * Null or empty names log and return null; other names are stripped before lookup, matching
     * how keys are stored.
     */
    public final ScreenPrivacyRules getScreen(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            log.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }
        return screens.get(ClassNameUtils.stripPackageName(screenName));
    }

    /**
     * True only for a non-null pair whose flags half is set.
     */
    public static boolean hasValue(Pair<WeakReference<View>, MaskingMode> pair) {
        return pair != null && pair.second != null;
    }

    /**
     * Created once per resolveViewPair call; it records the first view with an explicit sensitive
     * match and the last view that is sensitive only by default.
     */
    public static class MaskResolvingVisitor extends ViewTraverser.SelectorVisitor {
        public final ScreenPrivacyRules screen;
        public final String screenName;
        public Pair<WeakReference<View>, MaskingMode> matchedPair;
        public Pair<WeakReference<View>, MaskingMode> fallbackPair;

        public MaskResolvingVisitor(View view, String screenName, ScreenPrivacyRules screen) {
            super();
            // Both results start as the root view with defaultFlags, so getResult has a pair even
            // when no view matches.
            this.matchedPair = new Pair<>(new WeakReference<>(view), defaultFlags);
            this.fallbackPair = new Pair<>(new WeakReference<>(view), defaultFlags);
            this.screenName = screenName;
            this.screen = screen;
        }

        @Override
        public ViewTraverser.VisitResult visitView(View v) {
            // Each visited view is described with defaultScreenFlags and matched through the
            // screen's resolveRule together with its class.
            MaskViewProperty property = describeView(v, screenName, defaultScreenFlags, false);
            MaskingMode flags = screen.resolveRule(property, v.getClass());
            // An unmask result does not end the walk; traversal goes on to the next view.
            if (flags.isUnmask()) {
                return ViewTraverser.VisitResult.Continue;
            }
            if (flags.isSensitive()) {
                // A default-sensitive view replaces the fallback and the walk continues, so the
                // last such view visited is kept.
                if (flags.isSensitiveByDefault()) {
                    fallbackPair = new Pair<>(new WeakReference<>(v), flags);
                    return ViewTraverser.VisitResult.Continue;
                }
                // An explicit sensitive match ends the traversal immediately.
                matchedPair = new Pair<>(new WeakReference<>(v), flags);
                return ViewTraverser.VisitResult.Stop;
            }
            return ViewTraverser.VisitResult.Continue;
        }

        public Pair<WeakReference<View>, MaskingMode> getResult() {
            // Prefers the explicit match when its flags report sensitive; otherwise returns the
            // fallback, which may still be the root with defaultFlags.
            return matchedPair.second.isSensitive() ? matchedPair : fallbackPair;
        }
    }
}
