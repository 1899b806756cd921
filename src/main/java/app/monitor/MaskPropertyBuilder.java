package app.monitor;

import java.util.List;

/**
 * Builds LightModeController instances, optionally from selector parts.
 */
public interface MaskPropertyBuilder {

    LightModeController build(boolean flag);

    LightModeController buildWithSelectorParts(List parts, boolean flag);

    LightModeController build();
}
