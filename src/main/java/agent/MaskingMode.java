package agent;

import android.text.TextUtils;

/**
 * Masking options for session recording
 */
public final class MaskingMode {
    /**
     * Mostly final. isSensitive and unmask stay mutable so markUnmasked() can change them after
     * construction.
     */
    public final  TouchMode touchState;

    public final int maskMode;

    public final boolean omitAnalytics;

    public final String group;

    public final String selector;

    public boolean isSensitive;

    public final boolean sensitiveByDefault;

    public boolean unmask;

    public final String screenName;

    /**
     * Constructor.
     *
     * @param touchState       which species the ways touches are shown.
     * @param maskMode         the masking mode
     * @param omitAnalytics    is omit analytics
     * @param group            the group
     * @param isSensitive      set view sensitivity
     * @param sensitiveByDefault the default sensitivity state
     * @param unmask           is un mask
     * @param screenId         the screen id
     * @param selector         the selector
     */
    public MaskingMode(TouchMode touchState, int maskMode, boolean omitAnalytics, String group,
                        boolean isSensitive, boolean sensitiveByDefault, boolean unmask, String screenId, String selector) {
        this.touchState = touchState;
        this.maskMode = maskMode;
        this.omitAnalytics = omitAnalytics;
        this.group = group;
        this.isSensitive = isSensitive;
        this.sensitiveByDefault = sensitiveByDefault;
        this.unmask = unmask;
        this.screenName = screenId;
        this.selector = selector;
    }

    /**
     * Returns the options builder.
     *
     * @return the builder
     */
    public static OptionsBuilder builder() {
        return new OptionsBuilder();
    }

    /**
     * Returns the masking mode
     *
     * @return the masking mode
     */
    public int getMaskMode() {
        return maskMode;
    }

    public final boolean isMaskAll() {
        // Mode 10 means "all": every isMaskModeN check below also returns true for it, and
        // setMaskModeAll() sets it. For example, maskMode 10 makes isMaskMode3() through
        // isMaskMode9() all true.
        return this.maskMode == 10;
    }

    public String getGroup() {
        return group;
    }

    public String getScreenId() {
        return screenName;
    }

    public String getSelector() {
        return selector;
    }

    public TouchMode getTouchState() {
        return touchState;
    }

    public boolean isOmitAnalytics() {
        return omitAnalytics;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    /**
     * mask mode 4
     *
     * @return boolean
     */
    public boolean isMaskMode4() {
        return this.maskMode == 4 || this.isMaskAll();
    }

    /**
     * Mask mode 3
     * @return boolean
     */
    public boolean isMaskMode3() {
        return this.maskMode == 3 || this.isMaskAll();
    }

    public boolean isSensitiveByDefault() {
        return sensitiveByDefault;
    }

    public boolean isMaskMode6() {
        return this.maskMode == 6 || this.isMaskAll();
    }

    public boolean isMaskMode7() {
        return this.maskMode == 7 || this.isMaskAll();
    }

    public boolean isMaskMode9() {
        return this.maskMode == 9 || this.isMaskAll();
    }

    public boolean isMaskMode5() {
        return this.maskMode == 5 || this.isMaskAll();
    }

    public boolean isMaskMode8() {
        return this.maskMode == 8 || this.isMaskAll();
    }

    public boolean isUnmask() {
        return unmask;
    }

    /**
     * Afterwards unmask is true and isSensitive is false, whatever they were before.
     */
    public void markUnmasked() {
        this.unmask = true;
        this.isSensitive = false;
    }

    public boolean hasGroup() {
        // Both null and "" count as having no group.
        return !TextUtils.isEmpty(group);
    }

    @Override
    public boolean equals(Object obj) {
        // Only touchState and maskMode are compared. Group, selector, screen and the sensitivity
        // flags are ignored, so options that differ only in those are equal.
        boolean result = false;
        if (obj instanceof MaskingMode) {
            MaskingMode other = (MaskingMode) obj;
            result = other.getTouchState() == this.getTouchState()
                    && other.maskMode == this.maskMode;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return 31 * (touchState != null ? touchState.hashCode() : 0) + maskMode;
    }

    @Override
    public String toString() {
        return "VisibilityFlags{"
                + "touchState=" + touchState
                + ", maskMode=" + maskMode
                + ", omitAnalytics=" + omitAnalytics
                + String.format(", group=%s", group)
                + String.format(", selector=%s", selector)
                + ", isSensitive=" + isSensitive
                + ", sensitiveByDefault=" + sensitiveByDefault
                + ", unmask=" + unmask
                + String.format(", screenName=%s", screenName)
                + '}';
    }

    /**
     * Defines how touches are shown.
     */
    public enum TouchMode {
        CENTER, NONE, DISPLAY
    }

    /**
     * Masking options builder.
     */
    public static class OptionsBuilder {
        public TouchMode touchState = TouchMode.DISPLAY;

        /**
         * The default 1 matches none of the isMaskModeN checks (3 to 10), so a default-built
         * instance answers false to all of them.
         */
        public int maskMode = 1;

        public boolean omitAnalytics = false;

        public String group;

        public String selector;

        public boolean unmask = false;

        public boolean sensitive = false;

        /**
         * True by default. setUnmask() is the builder call that clears it.
         */
        public boolean sensitiveByDefault = true;

        public String screenName;

        /**
         * Sets mask mode
         *
         * @param maskMode the mask mode
         * @return the builder
         */
        public OptionsBuilder setMaskMode(int maskMode) {
            this.maskMode = maskMode;
            return this;
        }

        /**
         * Mask mode all
         * @return the builder
         */
        public OptionsBuilder setMaskModeAll(){
            this.maskMode = 10;
            return this;
        }

        /**
         * @param group specify the group.
         * @return builder.
         */
        public OptionsBuilder setGroup(String group) {
            this.group = group;
            return this;
        }

        /**
         * Sets view sensitivity default
         * @param sensitiveByDefault boolean
         * @return the builder
         */
        public OptionsBuilder setSensitiveByDefault(boolean sensitiveByDefault) {
            this.sensitiveByDefault = sensitiveByDefault;
            return this;
        }

        /**
         * Mask the current view sensitivity
         *
         * @return the builder
         */
        public OptionsBuilder setSensitive() {
            this.sensitive = true;
            return this;
        }

        /**
         * Generates the masking options instance.
         *
         * @return the flags.
         */
        public MaskingMode build() {
            return new MaskingMode(
                    touchState,
                    maskMode,
                    omitAnalytics,
                    group,
                    sensitiveByDefault,
                    sensitive,
                    unmask,
                    screenName,
                    selector
            );
        }

        /**
         * Unmask from recording
         * @return the builder
         */
        public OptionsBuilder setUnmask() {
            this.unmask = true;
            // Unmasking also turns off default sensitivity, whatever was set before.
            this.sensitiveByDefault = false;
            return this;
        }

        /**
         * Define default group
         * @return the builder
         */
        public OptionsBuilder setDefaultGroup() {
            // A non-empty group is kept as is. A later setGroup still replaces the default.
            if (TextUtils.isEmpty(group)) {
                this.group = "default-enc";
            }
            return this;
        }

        /**
         * Define whether or not to omit from analytics task
         * @return the builder
         */
        public OptionsBuilder setOmitAnalytics() {
            this.omitAnalytics = true;
            return this;
        }

        /**
         * Sets the touch state
         *
         * @param touchState         the state of the touch
         * @return the builder
         */
        public OptionsBuilder setTouchState(TouchMode touchState) {
            this.touchState = touchState;
            return this;
        }

        public OptionsBuilder setSelector(String selector) {
            this.selector = selector;
            return this;
        }
    }
}
