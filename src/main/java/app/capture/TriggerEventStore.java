/*
 * Keeps, for each trigger event type, a deque of EventWindow.EventSnapshot that the windowed tasks
 * read directly. Deques are created only for the triggers of enabled anomaly types. addEvent
 * appends a snapshot, then applies the trigger chains: an Activity, Fragment, StartScreenName or
 * Dialog event empties the Touch deque. Each deque is created once in the constructor and
 * afterwards only appended to or cleared, so the references handed to tasks stay the same objects.
 */
package app.capture;

import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.event.UserAnomalyEvent;
import logging.Logger;
import logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class TriggerEventStore {

    public final static Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);
    // screen changes clear the collected touch events
    public final static Map<EventType, Collection<EventType>> triggerChains = buildTriggerChains();
    /**
     * Each raw Deque holds EventWindow.EventSnapshot objects. TaskFactory passes these same
     * instances into its EventWindow tasks.
     */
    public final Map<EventType, Deque> eventsByTrigger;

    public static Map<EventType, Collection<EventType>> buildTriggerChains(){
        Map<EventType, Collection<EventType>> chains = new HashMap<>();
        chains.put(EventType.Activity, Collections.singletonList(EventType.Touch)  );
        chains.put(EventType.Fragment, Collections.singletonList(EventType.Touch)  );
        chains.put(EventType.StartScreenName, Collections.singletonList(EventType.Touch)  );
        chains.put(EventType.Dialog, Collections.singletonList(EventType.Touch)  );
        return chains;
    }

    /**
     * A missing threshold counts as disabled here. Because the three Touch anomalies share one
     * trigger, a single Touch deque serves all of them.
     */
    public TriggerEventStore(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> thresholds) {
        eventsByTrigger = new HashMap<>();
        Map<UserAnomalyEvent.AnomalyType, EventType> triggers = StruggleDetector.buildTriggerMap();
        for (UserAnomalyEvent.AnomalyType type : UserAnomalyEvent.AnomalyType.values()) {
            StruggleConfiguration.Threshold threshold = thresholds.get(type);
            if (!(threshold != null && threshold.isEnabled())) {
                continue;
            }
            EventType trigger = triggers.get(type);
            // An enabled type with no entry in buildTriggerMap stops construction with a message
            // that names the type.
            if (trigger == null) {
                throw new NullPointerException(String.format("No trigger method for type %s", type));
            }
            if (!eventsByTrigger.containsKey(trigger)) {
                eventsByTrigger.put(trigger, new LinkedList());
            }
        }
    }

    /**
     * Returns null for triggers that have no deque.
     */
    public Deque getEvents(EventType triggerType) {
        if (eventsByTrigger.containsKey(triggerType)) {
            return eventsByTrigger.get(triggerType);
        }
        return null;
    }

    public void addEvent(EventRecord e, EventType triggerType) {
        Deque deque = getEvents(triggerType);
        if (deque != null) {
            EventWindow.EventSnapshot eventSnapshot = new EventWindow.EventSnapshot(e);
            deque.add(eventSnapshot);
            LOG.log('d', "event added %s for trigger %s", eventSnapshot, triggerType);
        }

        // Chains are applied even when the trigger itself has no deque. An Activity event, for
        // example, stores nothing but still clears Touch.
        Collection<EventType> chains = triggerChains.get(triggerType);
        if (chains == null) {
            return;
        }
        Iterator iterator = chains.iterator();
        while (iterator.hasNext()) {
            EventType chain = (EventType) iterator.next();
            // A chained trigger without a deque is skipped, because all of its anomalies are
            // disabled.
            if (getEvents(chain) != null) {
                getEvents(chain).clear();
            }
        }
    }
}
