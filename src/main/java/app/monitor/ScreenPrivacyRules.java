/*
 * Holds the masking rules for one screen and decides which masking mode applies to a given view.
 * Rules from built-in, configuration and dynamic sources are merged into one synchronized list.
 * Cached flags record whether any rule matches by text or by property, or forces a group.
 * resolveRule checks explicit MASK/UNMASK tags first, then sensitive and unmask rules, and finally
 * compares the screen's level with a level derived from the view's class label. Static tables
 * translate level and type names to numbers and view classes to labels.
 */
package app.monitor;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import collections.ClassNameMap;
import logging.Logger;
import logging.LoggerFactory;
import agent.MaskingMode;
import app.locale.CollectionUtils;
import app.locale.Filter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ScreenPrivacyRules {
    public static final Logger log = LoggerFactory.getLogger(ScreenPrivacyRules.class);

    /**
     * Maps view classes to the labels viewLevel understands; only resolveRule's final fallback
     * consults it.
     */
    public static ClassNameMap labelByViewClass;

    /**
     * Numeric levels are editable 1, input 2, textual 3, analytics 4 and strict 5; lookups by name
     * here ignore case.
     */
    public static final Map<String, Integer> featureLevels;
    public static final Map<Integer, String> levelNames;
    public static final Map<Integer, String> typeNames;
    public static final Map<String, Integer> typeCodes;

    static
    {
        Integer LEVEL_EDITABLE = 1;
        Integer LEVEL_INPUT = 2;
        Integer LEVEL_TEXTUAL = 3;
        Integer LEVEL_STRICT = 5;
        Integer LEVEL_ANALYTICS = 4;
        Map<String,Integer > levels = new HashMap<String, Integer>();

        levels.put("editable", LEVEL_EDITABLE);
        levels.put("input", LEVEL_INPUT);
        levels.put("textual", LEVEL_TEXTUAL);
        levels.put("strict", LEVEL_STRICT);
        levels.put("analytics", LEVEL_ANALYTICS);

        featureLevels = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        featureLevels.putAll(levels);

        Map<Integer,String> levelNameMap = new HashMap<Integer, String>();
        levelNameMap.put(LEVEL_EDITABLE, "editable");
        levelNameMap.put(LEVEL_INPUT, "input");
        levelNameMap.put(LEVEL_TEXTUAL, "textual");
        levelNameMap.put(LEVEL_STRICT, "strict");
        levelNameMap.put(LEVEL_ANALYTICS, "analytics");

        // A tree map, so iteration runs in ascending level order.
        levelNames = new TreeMap<Integer, String>();
        levelNames.putAll(levelNameMap);

        // Type codes are draw 0 and text 1, with typeNames as the reverse lookup.
        typeCodes = new HashMap<String, Integer>();
        Integer TYPE_DRAW = 0;
        Integer TYPE_TEXT = 1;
        typeCodes.put("draw", TYPE_DRAW);
        typeCodes.put("text", TYPE_TEXT);

        typeNames = new HashMap<Integer, String>();
        typeNames.put(TYPE_DRAW, "draw");
        typeNames.put(TYPE_TEXT, "text");

        labelByViewClass = new ClassNameMap();
        labelByViewClass.put(TextView.class, "Label");
        labelByViewClass.put(EditText.class, "Input");
        labelByViewClass.put(DatePicker.class, "DateSelector");
        labelByViewClass.put(WebView.class, "WebView");
    }

    public final String screenName;

    public boolean excludeOnSwipe;
    /**
     * Screen level compared against viewLevel in resolveRule; higher values leave more kinds of
     * view unmasked.
     */
    public int level;
    public int maskStrategy;
    public final Collection<MaskViewProperty> rules;
    public final boolean resolveOverMasking;
    public final double reduceOverMaskingRatio;

    public boolean hasTextRule;
    public boolean hasPropertyRules;
    /**
     * Computed once in the constructor; addRule does not update it, unlike the other two flags.
     */
    public final boolean hasForcedRules;

    public ScreenPrivacyRules(String name, int lvl, Collection<MaskViewProperty> builtInRules,
                              Collection<MaskViewProperty> configRules,
                              Collection<MaskViewProperty> dynamicRules,
                              boolean aExcludeOnSwipe,
                              int aMaskStrategy, boolean aResolveOverMasking, double aReduceOverMaskingRatio) {
        // The screen name is what equals and hashCode rely on, so an empty name is refused.
        if (TextUtils.isEmpty(name)) {
            log.log('s', "Try set SensitiveScreenRules with empty name");
            throw new IllegalArgumentException("screen name can't by empty");
        }

        // Insertion order matters, because resolveRule keeps the first matching rule in several
        // cases.
        rules = Collections.synchronizedList(new LinkedList<MaskViewProperty>());
        screenName = name;

        // Order matters: addRule removes an equal earlier rule before appending, so a dynamic rule
        // replaces an equal configuration or built-in rule and moves to the end.
        addRules(builtInRules);
        addRules(configRules);
        addRules(dynamicRules);
        excludeOnSwipe = aExcludeOnSwipe;
        maskStrategy = aMaskStrategy;
        level = lvl;
        // Recomputed from the merged list once all three collections have been added.
        hasTextRule = containsTextRule(rules);
        hasPropertyRules = containsPropertyRule(rules);
        hasForcedRules = containsForcedRule(rules);
        resolveOverMasking = aResolveOverMasking;
        reduceOverMaskingRatio = aReduceOverMaskingRatio;
    }

    /**
     * Threshold for resolveRule's fallback: Input and DateSelector give 1, WebView 2, Label 3, and
     * anything else, including null, gives 5.
     */
    public static int viewLevel(String className) {
        String controlName = className;
        if ("Input".equalsIgnoreCase(controlName) || "DateSelector".equalsIgnoreCase(controlName)) {
            return 1;
        } else if ("WebView".equalsIgnoreCase(controlName)) {
            return 2;
        } else if ("Label".equalsIgnoreCase(controlName)) {
            return 3;
        } else {
            return 5;
        }
    }

    public static boolean containsTextRule(Collection<MaskViewProperty> rules) {
        boolean hasTextRules = false;
        for (MaskViewProperty rule : rules) {
            // One rule with a non-empty selector is enough.
            if (!TextUtils.isEmpty(rule.getSelector())) {
                hasTextRules = true;
                break;
            }
        }

        return hasTextRules;
    }

    public final boolean containsPropertyRule(Collection<MaskViewProperty> rules) {
        Collection<MaskViewProperty> propertyRules = CollectionUtils.filterNonNull(rules, new Filter<MaskViewProperty>() {
            @Override
            public boolean apply(MaskViewProperty value) {
                return isPropertyRule(value);
            }

            private boolean isPropertyRule(MaskViewProperty rule) {
                // A rule counts as a property rule when its selector parts are non-empty.
                return !CollectionUtils.isNullOrEmpty(rule.getSelectorParts());
            }
        });

        return !propertyRules.isEmpty();
    }

    public final boolean containsForcedRule(Collection<MaskViewProperty> rules) {
        Collection<MaskViewProperty> forcedRules = CollectionUtils.filterNonNull(rules,
                new Filter<MaskViewProperty>() {
                    @Override
                    public boolean apply(MaskViewProperty value) {
                        return isForced(value);
                    }
                    private boolean isForced(MaskViewProperty rule) {
                        // Forced means the rule's flags carry a group; a sensitive rule of this
                        // kind also ends resolveRule's first pass at once.
                        return rule.getVisibilityFlags() != null && rule.getVisibilityFlags().hasGroup();
                    }
                });

        return !forcedRules.isEmpty();
    }

    public String getScreenName() {
        return screenName;
    }

    public double getReduceOverMaskingRatio() {
        return reduceOverMaskingRatio;
    }

    public int getLevel() {
        return level;
    }

    public Collection<MaskViewProperty> getRules() {
        return rules;
    }

    public boolean isForcedRules() {
        return hasForcedRules;
    }

    public boolean isPropertyRules() {
        return hasPropertyRules;
    }

    public boolean isHasTextRule() {
        return hasTextRule;
    }

    public boolean isExcludeOnSwipe() {
        return excludeOnSwipe;
    }

    public boolean isResolveOverMasking() {
        return resolveOverMasking;
    }

    public int getMaskStrategy() {
        return maskStrategy;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isHighLevel() {
        // True only for the analytics (4) and strict (5) levels.
        return 5 == level || 4 == level;
    }

    public MaskingMode resolveForView(View view, String controlName, boolean suppressWarnings) {
        // Describes the view with the default screen flags, then resolves that descriptor against
        // this screen's rules, using the view's runtime class for the level fallback.
        MaskViewProperty maskViewProperty = MaskingManager.describeView(view, controlName, MaskingManager.defaultScreenFlags, suppressWarnings);
        return resolveRule(maskViewProperty, view.getClass());
    }

    public MaskingMode resolveRule(MaskViewProperty ruleDescriptor, Class cls) {
        MaskViewProperty localRule;
        MaskViewProperty globalRule = null;

        // An explicit tag on the descriptor, compared ignoring case, overrides every rule.
        if ("MASK".equalsIgnoreCase(ruleDescriptor.getTag())) {
            return MaskingManager.maskViewFlags;
        } else if ("UNMASK".equalsIgnoreCase(ruleDescriptor.getTag())) {
            return MaskingManager.unmaskViewFlags;
        }

        localRule = null;
        // First pass over sensitive rules equal to the descriptor: a grouped one returns at once,
        // the last empty one becomes the global match, and the first match is kept as the local
        // fallback.
        for (MaskViewProperty rule : rules) {
            MaskingMode ruleFlags = rule.getVisibilityFlags();
            if (ruleFlags != null && ruleFlags.isSensitive() && rule.equals(ruleDescriptor)) {

                if (ruleFlags.hasGroup()) {
                    return ruleFlags; // done for all
                }
                if (rule.isEmpty()) {
                    globalRule = rule;
                }
                if (localRule == null) {
                    localRule = rule;
                }
            }
        }

        // A global sensitive rule beats any unmask rule.
        if (globalRule != null) {
            return globalRule.getVisibilityFlags();
        }

        // Second pass over unmask rules: an empty one wins immediately, but a specific one is used
        // only when no sensitive rule matched.
        for (MaskViewProperty rule : rules) {
            MaskingMode ruleFlags = rule.getVisibilityFlags();
            if (ruleFlags != null && ruleFlags.isUnmask() && rule.equals(ruleDescriptor)) {

                if (rule.isEmpty()) {
                    return ruleFlags; // done for all
                } else if (localRule == null) {
                    localRule = rule;
                }
            }
        }

        // Precedence so far is grouped sensitive, then empty sensitive, empty unmask, first
        // specific sensitive and first specific unmask.
        if (localRule != null) {
            return localRule.getVisibilityFlags();
        }

        // Example: at screen level 3, a class labelled Label gives 3 and is unmasked, while an
        // unlabelled class gives 5 and gets the default flags.
        final int lvl = viewLevel((String) labelByViewClass.get(cls));
        if (level >= lvl) {
            return MaskingManager.unmaskFlags;
        } else {
            return MaskingManager.defaultFlags;
        }
    }

    public void removeExpired() {
        Iterator<MaskViewProperty> ruleIterator = rules.iterator();

        while (ruleIterator.hasNext()) {
            MaskViewProperty rule = ruleIterator.next();
            // Rules reporting isNegative are removed through the iterator, so the loop continues
            // over the rest.
            if (rule.isNegative()) {
                ruleIterator.remove();
            }

        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScreenPrivacyRules)) {
            return false;
        }
        ScreenPrivacyRules screenRules = (ScreenPrivacyRules) o;
        // Rule lists compare in order, so the same rules in a different order make the objects
        // unequal.
        return screenName.equalsIgnoreCase(screenRules.getScreenName()) &&
                level == screenRules.getLevel() &&
                rules.equals(screenRules.rules);
    }

    /**
     * Level and rules are left out of the hash; equal objects share a lower-cased name and so the
     * same hash.
     */
    @Override
    public int hashCode() {
        // screen names are compared ignoring case
        return getScreenName().toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Re-adding an equal rule moves it to the end of the list, and the property and text flags can
     * only be switched on here, never off.
     */
    public void addRule(MaskViewProperty rule) {
        rules.remove(rule);
        rules.add(rule);
        if (!hasPropertyRules) {
            if (rule.getSelectorParts() != null && !rule.getSelectorParts().isEmpty()) {
                hasPropertyRules = true;
            }
        }

        if (!hasTextRule) {
            if (!TextUtils.isEmpty(rule.getSelector())) {
                hasTextRule = true;
            }
        }
    }

    public void addRules(Collection<MaskViewProperty> collection) {
        // Null or empty collections are ignored.
        if (CollectionUtils.isNullOrEmpty(collection)) {
            return;
        }
        for (MaskViewProperty rule : collection) {
            addRule(rule);
        }
    }
}
