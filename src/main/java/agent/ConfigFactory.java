/*
 * Static shortcuts that start MaskingMode option builders, either from a preset state or from an
 * existing MaskingMode whose settings are copied onto a fresh builder. Each one returns the
 * builder, so callers can add more options before building.
 */
package agent;

public abstract class ConfigFactory {
    public static MaskingMode.OptionsBuilder builder() {
        return MaskingMode.builder().setMaskModeAll();
    }

    public static MaskingMode.OptionsBuilder builderFor(String name) {
        return MaskingMode.builder().setGroup(name);
    }

    public static MaskingMode.OptionsBuilder fromConfig(MaskingMode mode) {
        // Copies mode, touch state, group, selector and the sensitivity value directly. The
        // no-argument flag setters below are called only when the source has that flag set.
        MaskingMode.OptionsBuilder builder = MaskingMode.builder().setMaskMode(mode.getMaskMode()).setTouchState(mode.getTouchState()).setGroup(mode.getGroup()).setSelector(mode.getSelector()).setSensitiveByDefault(mode.isSensitive());
        if (mode.isOmitAnalytics()) {
            builder.setOmitAnalytics();
        }

        if (mode.isUnmask()) {
            builder.setUnmask();
        }

        if (mode.isSensitiveByDefault()) {
            builder.setSensitive();
        }

        return builder;
    }

    public static MaskingMode.OptionsBuilder withFlag(boolean enabled) {
        return MaskingMode.builder().setSensitiveByDefault(enabled);
    }

    public static MaskingMode.OptionsBuilder createEmpty() {
        return MaskingMode.builder().setSensitive();
    }

    public static MaskingMode.OptionsBuilder createDefault() {
        return MaskingMode.builder().setUnmask();
    }
}
