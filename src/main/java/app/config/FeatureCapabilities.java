package app.config;

import java.util.Collection;

import app.monitor.FeatureFlag;

/**
 * Which features are on: a feature named true or false in the configuration's "features" section
 * is on or off; any other is on when this install's draw falls under its rollout percent.
 */
public class FeatureCapabilities implements ConfigSubscriber {

    /**
     * Drawn once per instance, so each flag gives the same rollout answer for this object's whole
     * life. Example: draw 37 is on at rollout 50 and off at 30.
     */
    private final int draw = SessionConfigManager.randomPercent();
    private volatile Config features = EmptyConfiguration.getInstance();

    public boolean isEnabled(FeatureFlag flag) {
        Boolean enabled = features.getOrDefault(flag.name(), null);
        // An explicit true or false in the section wins over the rollout. The draw is 0 to 99, so
        // rollout 0 is never on and 100 is always on.
        return enabled != null ? enabled : draw < flag.getRolloutPercent();
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        features = config.getSection("features");
    }
}
