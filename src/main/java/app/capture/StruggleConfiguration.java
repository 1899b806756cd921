/*
 * Builds one Threshold per anomaly type from the "struggles" config section, starting from
 * built-in defaults and overriding only the fields that a type's subsection sets. The constructor
 * fills the map once, and getConfigs returns that same map, so callers share it.
 */
package app.capture;

import app.config.Config;
import app.event.UserAnomalyEvent;
import app.event.UserAnomalyEvent.AnomalyType;
import logging.Logger;
import logging.LoggerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StruggleConfiguration
{
    private static final Logger LOG = LoggerFactory.getLogger( StruggleDetector.class );
    /**
     * Keyed by AnomalyType; holds a Threshold for every type once the constructor returns.
     */
    private final Map configs = new HashMap();

    StruggleConfiguration(Config config)
    {
        final Config struggles = config.getSection( "struggles" );
        // An empty section only logs; every type then keeps its defaults.
        if (struggles.size() == 0)
        {
            LOG.log( 'd', "empty struggles configuration");
        }
        final Map defaultConfigs = defaultConfigs();

        for ( AnomalyType t : UserAnomalyEvent.AnomalyType.values() )
        {
            Threshold struggleConfig = (Threshold) defaultConfigs.get( t );
            if ( null == struggleConfig )
            {
                // Every AnomalyType needs an entry in defaultConfigs or construction fails here,
                // so adding a type means adding a default.
                throw new NullPointerException( String.format("No default values for struggle type %s", t) );
            }
            
            // do we have any configured values for this particular struggle type?
            if ( struggles.contains(t.getValue()) )
            {
                final Config struggleTypeConfig = struggles.getSection( t.getValue() );
                // Each missing key falls back to the default field, e.g. a RAGE_CLICK subsection
                // with only percent 20 yields enabled true, trigger 3, timeframe 3000, percent 20.
                // Values are cast, so a wrong type throws ClassCastException.
                final boolean enabled = (Boolean) struggleTypeConfig.getOrDefault("enabled", struggleConfig.isEnabled());
                final int repeatedActionTrigger = (Integer) struggleTypeConfig.getOrDefault("repeatedActionTrigger", struggleConfig.getRepeatedActionTrigger());
                final int triggerTimeframeMs = (Integer) struggleTypeConfig.getOrDefault("triggerTimeframeMs", struggleConfig.getTriggerTimeframeMs());
                final int percent = (Integer) struggleTypeConfig.getOrDefault("percent", struggleConfig.getPercent() );
                struggleConfig = new Threshold(enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
            }

            LOG.log( 'd', "adding new struggleType configuration %s = %s", t.name(), struggleConfig);
            configs.put(t, struggleConfig);
        }
    }

    private Map defaultConfigs()
    {
        final Map configs = new HashMap();
        configs.put(AnomalyType.DEAD_CLICK, new Threshold( true,3, 3000, 0));
        configs.put(AnomalyType.TOO_MANY_TILTS, new Threshold( true,3, 3000,0));
        configs.put(AnomalyType.RAGE_CLICK, new Threshold( true,3, 3000, 10));
        configs.put(AnomalyType.ZOOM, new Threshold( true,3, 3000, 0));
        // Form validation errors are the only type off by default, and rage clicks the only one
        // with a non-zero percent.
        configs.put(AnomalyType.FORM_VALIDATION_ERROR, new Threshold( false,3, 3000, 0));
        return configs;
    }

    public Map getConfigs()
    {
        return configs;
    }


    /**
     * Immutable settings for one anomaly type.
     */
    public static final class Threshold
    {
        private final boolean enabled;

        private final int repeatedActionTrigger;
        private final int triggerTimeframeMs;
        private final int percent;

        public Threshold(boolean enabled, int repeatedActionTrigger, int triggerTimeframeMs, int percent )
        {
            this.enabled = enabled;
            // Triggers below 2 are raised to 2, e.g. a configured 1 or 0 becomes 2 while 3 stays
            // 3; the other fields are kept as given.
            this.repeatedActionTrigger = Math.max(repeatedActionTrigger, 2);
            this.triggerTimeframeMs = triggerTimeframeMs;
            this.percent = percent;
        }

        public int getPercent()
        {
            return percent;
        }

        public int getRepeatedActionTrigger()
        {
            return repeatedActionTrigger;
        }

        public int getTriggerTimeframeMs()
        {
            return triggerTimeframeMs;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.getDefault(), "[enabled : %b; repeatedActionTrigger : %d; triggerTimeframeMs : %d; percent : %d]",
                    enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
        }

    }

}
