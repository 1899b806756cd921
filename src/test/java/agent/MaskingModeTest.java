package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The masking options the public API and the masking rules build: what each template masks, and
 * that a copy keeps every flag.
 */
public class MaskingModeTest {
    @Test
    public void templatesMaskUnmaskOrDeferAsTheRulesExpect() {
        // The default (setViewAsSensitive(view)) masks, with only id and hash captured.
        MaskingMode mask = MaskingMode.builder().build();
        assertTrue(mask.isSensitive());
        assertFalse(mask.isUnmask() || mask.isSensitiveByDefault() || mask.isMaskMode3());
        assertEquals(MaskingMode.TouchMode.DISPLAY, mask.getTouchState());

        // disableViewSensitivity's options: unmasked, whatever sensitivity was asked before.
        MaskingMode unmask = MaskingMode.builder().setSensitiveByDefault(true).setUnmask().build();
        assertTrue(unmask.isUnmask());
        assertFalse(unmask.isSensitive());
        // The unmask template and createDefault() must print the same options, because equality
        // alone does not compare sensitivity.
        assertEquals(unmask.toString(), ConfigFactory.createDefault().build().toString());

        // A screen-level mask masks, but defers to an explicit rule.
        MaskingMode screenLevel = ConfigFactory.createEmpty().build();
        assertTrue(screenLevel.isSensitive() && screenLevel.isSensitiveByDefault());
        assertFalse(screenLevel.isUnmask());

        // "No decision": neither masked nor unmasked.
        MaskingMode none = ConfigFactory.withFlag(false).build();
        assertFalse(none.isSensitive() || none.isUnmask());

        // describeView's options capture every property; an encryption rule keeps its group.
        assertTrue(ConfigFactory.builder().build().isMaskMode9());
        MaskingMode encrypt = ConfigFactory.builderFor("cards").setMaskModeAll().build();
        assertTrue(encrypt.hasGroup() && encrypt.isSensitive());
        // An empty group name counts as no group.
        assertFalse(MaskingMode.builder().setGroup("").build().hasGroup());
        // setDefaultGroup keeps a group that is already set and only fills in an unset one.
        assertEquals("cards", MaskingMode.builder().setGroup("cards").setDefaultGroup().build().getGroup());
        assertEquals("default-enc", MaskingMode.builder().setDefaultGroup().build().getGroup());
    }

    @Test
    public void aCopyKeepsEveryFlagAndEqualityLooksAtTouchAndMode() {
        MaskingMode original = ConfigFactory.builderFor("g").setTouchState(MaskingMode.TouchMode.CENTER)
                .setSensitive().setOmitAnalytics().setSelector("#pay").build();
        MaskingMode copy = ConfigFactory.fromConfig(original).build();
        // Copies are compared by toString, because equals ignores group, selector and sensitivity
        // and would miss a lost flag.
        assertEquals(original.toString(), copy.toString());

        // An unmasked mode with an explicit mask mode must survive a copy as well.
        MaskingMode unmasked = ConfigFactory.createDefault().setMaskMode(4).build();
        assertEquals(unmasked.toString(), ConfigFactory.fromConfig(unmasked).build().toString());

        // Group, selector and sensitivity do not take part in equality.
        assertEquals(MaskingMode.builder().build(), ConfigFactory.createDefault().build());
        assertNotEquals(MaskingMode.builder().build(), ConfigFactory.builder().build());
        assertNotEquals(MaskingMode.builder().build(),
                MaskingMode.builder().setTouchState(MaskingMode.TouchMode.NONE).build());

        MaskingMode flags = MaskingMode.builder().build();
        // markUnmasked changes a mode that is already built, and clears sensitivity as it sets
        // unmask.
        flags.markUnmasked();
        assertTrue(flags.isUnmask());
        assertFalse(flags.isSensitive());
    }
}
