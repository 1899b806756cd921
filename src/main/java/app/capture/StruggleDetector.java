/*
 * Routes each incoming event record to the struggle-detection tasks for its trigger type. An event
 * that already has context info, or that arrives as a Debug trigger, is returned as Processed
 * untouched. Any other event is first recorded in the shared TriggerEventStore, and then the tasks
 * registered for that trigger are tried. setup replaces the store and the task factory together,
 * whether it runs from the constructor (empty configuration) or from applyConfig (delivered
 * configuration), so the tasks always read the deques of the current store.
 */
package app.capture;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.EmptyConfiguration;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.event.UserAnomalyEvent;
import app.navigation.ServiceLocator;
import logging.Logger;
import logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StruggleDetector extends EventProcessor implements ConfigSubscriber {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);

    /**
     * Both fields are reassigned together by setup; the tasks in taskFactory hold deques obtained
     * from this exact triggerEvents instance.
     */
    public TaskFactory taskFactory;
    public TriggerEventStore triggerEvents;



    public StruggleDetector(ServiceLocator sp){
        super(sp);
        setup(new StruggleConfiguration(EmptyConfiguration.getInstance()).getConfigs());

    }

    /**
     * Builds a fresh map on each call; RAGE_CLICK, DEAD_CLICK and ZOOM share the Touch trigger,
     * and TOO_MANY_TILTS uses Tilt. TriggerEventStore and TaskFactory both call this, so they
     * agree on which deque and task set each anomaly belongs to.
     */
    public static Map<UserAnomalyEvent.AnomalyType, EventType> buildTriggerMap(){
        Map<UserAnomalyEvent.AnomalyType, EventType> m = new HashMap<>();
        m.put(UserAnomalyEvent.AnomalyType.RAGE_CLICK, EventType.Touch );
        m.put(UserAnomalyEvent.AnomalyType.DEAD_CLICK, EventType.Touch );
        m.put(UserAnomalyEvent.AnomalyType.ZOOM, EventType.Touch );
        m.put(UserAnomalyEvent.AnomalyType.TOO_MANY_TILTS, EventType.Tilt );
        return m;
    }

    @Override
    public ProcessResult process(final EventRecord eventInfo, EventType triggerMethod) {
        // A record that already carries an anomaly is neither stored nor evaluated again, so it
        // cannot be marked twice.
        if (eventInfo.getContextInfo() != null) {
            LOG.log('d', "Struggle already set for eventInfo %s. ignoring", eventInfo );
            return ProcessResult.Processed;
        }
        LOG.log('d', "triggerMethod %s", triggerMethod);

        if (EventType.Debug == triggerMethod ){
            return ProcessResult.Processed;
        }

        // Recording comes before the tasks run because the windowed tasks read the same deque, so
        // the current event is already counted when they decide. This call may also empty the
        // Touch deque on screen-change triggers.
        triggerEvents.addEvent(eventInfo, triggerMethod);

        // only the first task that accepts the event is run
        Collection<Task> tasks = taskFactory.getTasks(triggerMethod);
        // getTasks returns null when no enabled anomaly maps to this trigger.
        if ( tasks != null && !tasks.isEmpty()){
            // Tasks are tried in the insertion order of the factory's LinkedHashSet, which follows
            // AnomalyType.values().
            for (Task t : tasks){
                if (t.accept(eventInfo)){

                    LOG.log('d', "task accept %s", triggerMethod);
                    t.run(eventInfo);
                    break;
                }
            }
        }

        return ProcessResult.Processed;
    }


    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }



    /**
     * The store is built first because the TaskFactory constructor takes deques from it.
     * Rebuilding discards every event collected so far.
     */
    public final void setup(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> configs) {
        triggerEvents = new TriggerEventStore(configs);
        taskFactory = new TaskFactory(configs, triggerEvents);
    }

    @Override
    public void applyConfig(Config config) {
        setup(new StruggleConfiguration(config).getConfigs());
    }

    /**
     * process calls run only after accept has returned true for the same record.
     */
    public interface Task {
        boolean accept(EventRecord e);
        void run(EventRecord eventRecord);
    }

}
