package support;

import app.profiling.ProfilingSettings;

/**
 * Gives each resource monitor of a processor chain its own CPU sampler.
 */
public class InstanceFactory {
    public ProfilingSettings create() {
        // A new settings object on each call, so no monitor shares a sampler.
        return new ProfilingSettings();
    }
}
