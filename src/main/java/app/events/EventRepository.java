/*
 * Parses the "custom_events" config entries into RuleEvent objects, grouped by event type. An
 * entry is kept only if its name, type, fire rate, label and first trigger rule all pass
 * validation. Each applyConfig call with a non-empty list replaces the whole map; an empty list
 * keeps the previous rules. Stopping the agent marks every stored rule incomplete but does not
 * remove it. The map is a ConcurrentHashMap holding CopyOnWriteArraySet values.
 */
package app.events;

import android.text.TextUtils;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.locale.ByteArrays;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventRepository implements ConfigSubscriber, MonitorLifecycle {
    /**
     * "content" is the only valid type. createEventMap creates one set for each key here.
     */
    public static final Collection<String> contentKeys = Collections.singletonList("content");
    public static final Collection<String> fireRates = new HashSet<>(Arrays.asList("once", "multiple"));
    /**
     * Which operator is found first depends on HashSet iteration order, not on the order in which
     * the operators are written here.
     */
    public static final Collection<String> ruleOperators = new HashSet<>(Arrays.asList("contains", "startsWith"));
    /**
     * Turns the chosen operator into the index given to RuleEvent: contains is 1 and startsWith is
     * 2.
     */
    public static Map<String, Integer> operatorIndexes;
    public static final Logger log = LoggerFactory.getLogger(EventRepository.class);
    /**
     * Turns labelAs into the index given to RuleEvent; a label that is not in this map rejects the
     * whole entry.
     */
    public static Map<String, Integer> labelIndexes;
    public final AppContext agent;
    /**
     * applyConfig swaps in a whole new map, so code still holding the old reference keeps seeing
     * the old rules.
     */
    public Map<String, Collection<RuleEvent>> eventsByType = createEventMap();

    static {
        operatorIndexes = new HashMap();
        operatorIndexes.put("contains", 1);
        operatorIndexes.put("startsWith", 2);
        labelIndexes = new HashMap();
        labelIndexes.put("formValidationStruggle", 1);
        labelIndexes.put("event", 2);
    }

    public static Map<String, Collection<RuleEvent>> createEventMap() {
        // The initial capacity is the number of valid types, since one set is created for each.
        ConcurrentHashMap map = new ConcurrentHashMap(contentKeys.size());
        Iterator iterator = contentKeys.iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            map.put(key, new CopyOnWriteArraySet());
        }

        return map;
    }

    public final boolean isValidType(String eventType) {
        return eventType != null && contentKeys.contains(eventType);
    }

    public final boolean isValidFireRate(String fireRate) {
        return fireRate != null && fireRates.contains(fireRate);
    }

    @Override
    public void onAgentStarted(ServiceLocator services) {
    }

    public void clearEvents() {
        log.log('d', "Event Repository onAgentStopped");
        if(null != this.eventsByType) {
            Iterator typeIterator = contentKeys.iterator();

            while(typeIterator.hasNext()) {
                String eventType = (String)typeIterator.next();
                // Only the sets for the valid types are visited.
                Collection events = (Collection)this.eventsByType.get(eventType);
                if(null != events) {
                    Iterator eventIterator = events.iterator();

                    while(eventIterator.hasNext()) {
                        RuleEvent event = (RuleEvent)eventIterator.next();
                        log.log('d', "Setting event %s as not completed following clearEvents call", event);
                        event.markIncomplete();
                    }
                }
            }
        }

    }

    public final boolean isValidLabel(String label) {
        // A missing labelAs is rejected, because containsKey(null) on this HashMap returns false.
        return labelIndexes.containsKey(label);
    }

    public EventRepository(AppContext agent) {
        this.agent = agent;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void onQueueDispatched() {
    }

    @Override
    public void onAgentStopped() {
        this.clearEvents();
    }

    @Override
    public void applyConfig(Config config) {
        Collection events = config.getConfigList("custom_events");
        // An empty list returns straight away and keeps the current rules.
        if(!events.isEmpty()) {
            // The map is replaced before any entry is checked, so if every entry is invalid, no
            // rules are left.
            this.eventsByType = createEventMap();
            Iterator eventIterator = events.iterator();

            // The outer loop runs only once; it returns when the inner loop has used up all the
            // entries.
            while(true) {
                while(eventIterator.hasNext()) {
                    Config event = (Config)eventIterator.next();
                    String name = (String)event.getValue("name");
                    if(TextUtils.isEmpty(name)) {
                        log.log('s', "Invalid event with no name, discarding");
                    } else {
                        String type = (String)event.getValue("type");
                        if(!this.isValidType(type)) {
                            log.log('s', "Event type %s is illegal. origin from configuration %s", type, event);
                        } else {
                            // A missing fireRate defaults to "once".
                            String fireRate = (String)event.getOrDefault("fireRate", "once");
                            if(!this.isValidFireRate(fireRate)) {
                                log.log('s', "Fire rate type %s is illegal. origin from configuration %s", fireRate, event);
                            } else {
                                String labelAs = (String)event.getValue("labelAs");
                                if(!this.isValidLabel(labelAs)) {
                                    log.log('s', "labelAs type %s is illegal. origin from configuration %s", labelAs, event);
                                } else {
                                    Collection triggerRules = event.getConfigList("triggerRules");
                                    if(triggerRules.isEmpty()) {
                                        log.log('s', "Event %s is illegal as it has no trigger rules", name);
                                    } else {
                                        // Only the first trigger rule is used; any others are
                                        // ignored.
                                        Config rule = (Config)ByteArrays.first(triggerRules);
                                        if(rule == null) {
                                            log.log('s', "event %s has to have at least 1 trigger rule", event);
                                        } else {
                                            Iterator operators = ruleOperators.iterator();

                                            // first supported operator present in the rule
                                            String operator;
                                            while(true) {
                                                if(!operators.hasNext()) {
                                                    operator = null;
                                                    break;
                                                }

                                                operator = (String)operators.next();
                                                if(rule.contains(operator)) {
                                                    break;
                                                }
                                            }

                                            // For example, the entry name "promo", type "content",
                                            // labelAs "event", with the rule contains "sale",
                                            // becomes RuleEvent("promo", "once", 1, "sale", 2). A
                                            // rule with no supported operator, or with an empty
                                            // value, is logged and dropped.
                                            String ruleValue = operator != null?(String)rule.getValue(operator):null;
                                            if(TextUtils.isEmpty(ruleValue)) {
                                                log.log('s', "Trigger %s is invalid due to unsupported rule or value", rule);
                                            } else {
                                                // Since the map is pre-filled for every valid type,
                                                // this lookup finds a set whenever the type check
                                                // has passed.
                                                Collection eventsByTypeList = (Collection)this.eventsByType.get(type);
                                                if(null != eventsByTypeList) {
                                                    RuleEvent parsed = new RuleEvent(name,fireRate,operatorIndexes.get(operator),ruleValue, labelIndexes.get(labelAs));
                                                    log.log('d', "Successfully parsed and created event %s", parsed);
                                                    eventsByTypeList.add(parsed);
                                                } else {
                                                    log.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", type);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return;
            }
        }
    }
}
