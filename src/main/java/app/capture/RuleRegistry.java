package app.capture;

import app.config.Config;
import logging.Logger;
import logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The "thirdParty" rules, in configured order. The section reads
 * {"rules":[{"type":"...","urlMatcher":"<regex>"}], "methods":["GET","POST"]}.
 */
public class RuleRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(RuleRegistry.class);
    private List<Rule> rules = new ArrayList<>();

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /** The first rule whose regex is found in the URL, or null. */
    public Rule findRule(String url) {
        // Order decides: with overlapping regexes the earlier configured rule wins.
        for (Rule rule : rules) {
            if (rule.matches(url)) {
                return rule;
            }
        }
        return null;
    }

    /** Replaces every rule with the section's; an entry whose regex does not compile is skipped. */
    public void loadRules(Config thirdParty) {
        List<Rule> loaded = new ArrayList<>();
        // List items that are not sections never reach this loop.
        for (Config entry : thirdParty.getConfigList("rules")) {
            String type = entry.getOrDefault("type", null);
            String urlMatcher = entry.getOrDefault("urlMatcher", null);
            // Both fields are needed; an entry missing either is skipped without a log.
            if (type == null || urlMatcher == null) {
                continue;
            }
            try {
                loaded.add(new Rule(type, urlMatcher));
            } catch (RuntimeException e) {
                LOG.log('e', "failed to compile third party url matcher=%s", urlMatcher);
            }
        }
        // Assigned once at the end, so a failed entry never leaves the old rules partly replaced.
        rules = loaded;
    }
}
