package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    /**
     * A rule made only of a selector and its negative flag.
     */
    private static MaskViewProperty selector(String selector, boolean negative) {
        return new MaskViewProperty(-1, null, null, selector, null, null, null, null, null, null, null, null, null,
                null, negative);
    }

    @Test
    public void aRuleCoversOnlyViewsUnderItsWholeSelector() {
        MaskViewProperty rule = selector("a>b>c", true);
        // Matching goes by whole segments: a>b>c>d lies under a>b>c, but a>b does not.
        assertTrue(selector("a>b>c>d", false).matchesSelectorPrefix(rule));
        assertFalse(selector("a>b", false).matchesSelectorPrefix(rule));
        // The parts match only when the given selector covers the rule's whole selector.
        assertTrue(rule.matchesPatternParts("a>b>c", Arrays.asList("b", "c")));
        assertFalse(rule.matchesPatternParts("a>b", Arrays.asList("b", "c")));
    }

    @Test
    public void screensTakeRulesWithoutFlagsAndTheGlobalScreenGivesItsRank() {
        ScreenPrivacyRules home = new ScreenPrivacyRules("Home", 0, Collections.singletonList(selector("a", true)),
                null, null, false, 0, false, 0.3);
        // A screen built with no forced flag does not force its rules.
        assertFalse(home.isForcedRules());
        ScreenPrivacyRules global = new ScreenPrivacyRules("Global", 0, null, null, null, false, 3, false, 0.3);
        // The global screen's strategy 3 wins over the 0 of Home.
        assertEquals(3, new ScreenMerger().mergeScreens(home, global, null, null, null).getMaskStrategy());
    }
}
