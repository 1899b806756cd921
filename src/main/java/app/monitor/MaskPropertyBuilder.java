package app.monitor;

import java.util.List;

/**
 * Builds LightModeController instances: the config loaders, and a ServiceLoader for a batch of events.
 */
public interface MaskPropertyBuilder {

    LightModeController build(boolean flag);

    LightModeController buildServiceLoader(List events, boolean append);

    LightModeController build();
}
