package agent;

/**
 * Static entry points that each start a fresh MaskingMode options builder.
 */
public abstract class ConfigFactory {
    public static MaskingMode.OptionsBuilder builder() {
        return MaskingMode.options().withDefaults();
    }

    public static MaskingMode.OptionsBuilder builderFor(String name) {
        return MaskingMode.options().forName(name);
    }

    /**
     * Copies all five modes and the three flags, so the new builder begins as an equal of mode.
     */
    public static MaskingMode.OptionsBuilder fromConfig(MaskingMode mode) {
        MaskingMode.OptionsBuilder builder = MaskingMode.options().setTextMode(mode.getTextMode()).setInputMode(mode.getInputMode()).setImageMode(mode.getImageMode()).setLabelMode(mode.getLabelMode()).setOtherMode(mode.getOtherMode());
        if (mode.isCustomized()) {
            builder.markCustomized();
        }

        if (mode.isRestricted()) {
            builder.markRestricted();
        }

        if (mode.isLocked()) {
            builder.markLocked();
        }

        return builder;
    }

    public static MaskingMode.OptionsBuilder withFlag(boolean enabled) {
        return MaskingMode.options().setEnabled(enabled);
    }

    /**
     * The name is kept as it stands, but the builder comes back locked, not blank.
     */
    public static MaskingMode.OptionsBuilder createEmpty() {
        return MaskingMode.options().markLocked();
    }

    public static MaskingMode.OptionsBuilder createDefault() {
        return MaskingMode.options().markRestricted();
    }
}
