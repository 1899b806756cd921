/*
 * Turns captured HTTP payload events that match a configured third-party rule into third-party
 * events carrying the paths parsed out of the payload. applyConfig loads the "thirdParty" config
 * section into both the RequestParser and the RuleRegistry. process then asks the registry for a
 * rule by URL and the parser for a payload parser by HTTP method. Events of other types, and
 * events that arrive while no rules are loaded, pass through untouched as Processed.
 */
package app.capture;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.event.EventRecord;
import app.event.EventTypes;
import app.events.EventKind;
import app.payload.HttpEvent;
import masking.MatchRuleJson;
import logging.Logger;
import logging.LoggerFactory;

import java.util.Collection;

public class ExplorerHandler extends EventProcessor implements ConfigSubscriber
{
    public static final Logger logger = LoggerFactory.getLogger(ExplorerHandler.class);
    public final RequestParser requestParser;
    public final RuleRegistry ruleRegistry;

    public ExplorerHandler()
    {
        this(new RuleRegistry(), new RequestParser());
    }

    @Override
    public ProcessResult process(EventRecord event, EventTypes.EventType type)
    {
        // An empty registry short-circuits the whole lookup, so nothing is parsed until the config
        // has supplied rules.
        if (EventTypes.EventType.PayLoad == type && !ruleRegistry.isEmpty())
        {
            HttpEvent data = event.getRawCapture();
            if (data != null && data.getResponse() != null)
            {
                final Rule rule = ruleRegistry.findRule(data.getUrl());
                // No rule matches this URL, so the payload stays an ordinary event.
                if (rule == null)
                    return ProcessResult.Processed;
                logger.log('d', "Start explorer data=%s", data);
                RequestParser.PayloadParser parser = this.requestParser.getParser(data.getMethod());
                // A method with no registered parser leaves the event unchanged, but it is still
                // reported as Processed.
                if (parser != null){
                    Collection paths = parser.parse(data, rule);
                    event.setContentInfo(new MatchRuleJson(paths, rule.getType(), rule.getUrlMatcher()));
                    event.setEventType(EventKind.thirdPartyEvent);
                }
            }
            else
            {
                logger.log('w', "unexpected state pay load data is null for pay load event");
                // Reached both for a missing capture and for a capture without a response; in
                // either case the event is dropped.
                return ProcessResult.Discard;
            }

            return ProcessResult.Processed;
        }

        return ProcessResult.Processed;
    }

    @Override
    public Collection getKeys()
    {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config)
    {
        Config section = config.getSection("thirdParty");
        // Both components read the same section, and the parser is loaded before the rules.
        this.requestParser.loadConfig(section);
        this.ruleRegistry.loadRules(section);
    }

    public ExplorerHandler(RuleRegistry ruleRegistry, RequestParser requestParser)
    {
        this.ruleRegistry = ruleRegistry;
        this.requestParser = requestParser;
    }
}
