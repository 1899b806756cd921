/*
 * Builds the detection tasks for each enabled anomaly type and groups them by the event type that
 * triggers them. Dead-click and zoom tasks judge a single record by its action type and hit view.
 * Rage-click and tilt tasks extend EventWindow over the deque that the shared TriggerEventStore
 * keeps for their trigger, so they count whatever the store has recorded. When a task runs, it
 * attaches a UserAnomalyEvent as the record's context info, and StruggleDetector then skips that
 * record.
 */
package app.capture;

import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.agent.Strings;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.event.UserAnomalyEvent;
import app.events.ActionType;
import app.locale.Filter;
import logging.Logger;
import logging.LoggerFactory;
import views.ViewUtils;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public class TaskFactory {

    /**
     * Logs under the StruggleDetector class, like the other classes in this detection path.
     */
    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);
    /**
     * LinkedHashSet keeps insertion order, so the first task added for a trigger is the first one
     * StruggleDetector tries.
     */
    public final Map<EventType, Collection<StruggleDetector.Task>> tasksByTrigger;
    public final TriggerEventStore eventStore;


    /**
     * Relies on thresholds holding an entry for each anomaly type, since isEnabled is called on
     * every lookup. Disabled types get neither a task nor a set.
     */
    public TaskFactory(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> thresholds, TriggerEventStore store){
        tasksByTrigger = new HashMap<>();
        this.eventStore = store;


        Map<UserAnomalyEvent.AnomalyType, EventType> triggers = StruggleDetector.buildTriggerMap();

        for (UserAnomalyEvent.AnomalyType type : UserAnomalyEvent.AnomalyType.values()){
            StruggleConfiguration.Threshold threshold = thresholds.get(type);
            if (!threshold.isEnabled()){
                continue;
            }
            EventType trigger = triggers.get(type);

            // A set is created only the first time an enabled type maps to that trigger, so Touch
            // types share one set.
            if (!tasksByTrigger.containsKey(trigger)){
                tasksByTrigger.put(trigger, new LinkedHashSet<StruggleDetector.Task>());
            }
            StruggleDetector.Task task = createTask(thresholds, type);
            tasksByTrigger.get(triggers.get(type)).add(task);

        }



    }

    /**
     * Dead-click and zoom tasks take no threshold values. Rage-click and tilt tasks read theirs
     * once, here, and a configuration change rebuilds the factory.
     */
    public final StruggleDetector.Task createTask(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> thresholds, UserAnomalyEvent.AnomalyType type ) {

        switch (type) {
            case DEAD_CLICK:
                return createDeadClickTask();
            case RAGE_CLICK:
                return createRageClickTask(thresholds);
            case TOO_MANY_TILTS:
                return createTooManyTiltsTask(thresholds);
            case ZOOM:
                return createZoomTask(thresholds);
            default:
                LOG.log('e', "StruggleType not cover %s",type.name());
                return null;
        }
    }

    public Collection<StruggleDetector.Task> getTasks(EventType trigger) {
        if (tasksByTrigger.containsKey(trigger)) {
            return tasksByTrigger.get(trigger);
        }
        return null;
    }

    /**
     * Fires on a tap or long press on a view that looks clickable but has no click listener,
     * either on itself or on up to five ancestors.
     */
    public final StruggleDetector.Task createDeadClickTask() {
        return new StruggleDetector.Task() {

            @Override
            public boolean accept(EventRecord e) {
                // The null check on the hit view comes before the two listener checks, which call
                // methods on it.
                boolean isAccepted = isTapOrLongPress(e.getActionType()) &&

                        e.getHitView() != null &&
                        shouldHaveClickListener(e.getHitView()) &&
                        !e.getHitView().hasOnClickListeners() &&!hasClickListenerInAncestors(e.getHitView());
                LOG.log('d', "DeadClick accept %s",isAccepted);
                return isAccepted;
            }

            // checks up to five parent levels for a click listener
            public final boolean hasClickListenerInAncestors(View view){
                // The loop steps to the parent before checking, so the hit view itself is not
                // tested here; accept tests it separately. The loop stops early when getParentView
                // returns null at the top of the hierarchy.
                View parent = view;
                for (int i = 0 ; i < 5 ; i++ ){
                    parent = ViewUtils.getParentView(parent);
                    if (parent == null){
                        break;
                    }
                    if (parent.hasOnClickListeners()) {
                        return true;
                    }
                }
                return false;
            }

            public final boolean isTapOrLongPress(ActionType actionType){
                return ActionType.Tap == actionType || ActionType.LongPress == actionType  ;

            }

            public final boolean shouldHaveClickListener(View view) {
                // CompoundButton subclasses such as check boxes and switches are excluded even
                // though they extend Button. Besides the listed widget types,
                // ViewUtils.isCustomClickable can also qualify a view.
                boolean shouldHave =  view != null && ((view instanceof Button && !(view instanceof CompoundButton)|| view instanceof RadioGroup || view instanceof ImageButton)
                        || ViewUtils.isCustomClickable(view));

                LOG.log('d', "shouldHaveClickListener %s",shouldHave);
                return shouldHave;
            }


            @Override
            public void run(EventRecord e) {
                LOG.log('d', "DeadClick action %s",UserAnomalyEvent.AnomalyType.DEAD_CLICK);
                // A dead click needs only one event, so the flag is set to true and no counter is
                // passed.
                e.setContextInfo( new UserAnomalyEvent(UserAnomalyEvent.AnomalyType.DEAD_CLICK, true, null));
            }

            @Override
            public String toString(){
                return "deadClick";
            }
        };
    }


    public final StruggleDetector.Task createRageClickTask(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> thresholds) {
        // Counts touches in the store's shared Touch deque against the RAGE_CLICK repeat count and
        // timeframe.
        return new EventWindow(eventStore.getEvents(EventType.Touch),
                thresholds.get(UserAnomalyEvent.AnomalyType.RAGE_CLICK).getRepeatedActionTrigger(),
                thresholds.get(UserAnomalyEvent.AnomalyType.RAGE_CLICK).getTriggerTimeframeMs()) {

            @Override
            public boolean accept(EventRecord e) {
                // Only taps and long presses on a non-null view that is not a WebView reach
                // EventWindow's own acceptance; all other records are rejected here.
                if (isNonWebView(e.getHitView()) && isTapOrLongPress(e.getActionType())){
                    return super.accept(e);
                }
                return false;
            }

            @Override
            public void run(EventRecord e) {
                // The limit flag and the counter come from EventWindow's state after accept.
                e.setContextInfo( new UserAnomalyEvent(UserAnomalyEvent.AnomalyType.RAGE_CLICK, isAcceptLimitReached(), getAcceptCounter()));
            }

            @Override
            public void removeStaleEvents() {
                // After the base pruning, snapshots whose view is gone or not VISIBLE (INVISIBLE
                // or GONE) are dropped. Removal goes through the iterator because the LinkedList
                // is being traversed.
                super.removeStaleEvents();
                Deque<EventSnapshot> deque = getEvents();
                if (!deque.isEmpty()){
                    for (Iterator<EventSnapshot> iter = deque.iterator(); iter.hasNext();) {
                        EventSnapshot e =  iter.next();
                        if (!(e.getView()!= null && e.getView().getVisibility() == View.VISIBLE)){
                            LOG.log('d', "removeInvalidEvents - view not visible ");
                            iter.remove();
                        }
                    }
                }
            }

            // all clicks must fall inside the last click's bounds, widened by the configured percent
            @Override
            public boolean isAccepted() {
                // The newest snapshot's bounds serve as the reference area.
                Deque<EventSnapshot> deque = getEvents();
                EventSnapshot lastInQueue = deque.getLast();
                Rect bounds = lastInQueue.getBounds();
                // For example, a percent of 10 gives a ratio of 0.1. For a 100×40 bounds,
                // inset(-10, -4) widens the area to 120×48.
                double ratio = thresholds.get(UserAnomalyEvent.AnomalyType.RAGE_CLICK).getPercent() * 0.01;

                // Negative inset values grow the rectangle on every side instead of shrinking it.
                bounds.inset((int)(bounds.width() * ratio) * -1 , (int) (ratio * bounds.height()) * -1);
                // The newest snapshot is part of the loop and always fits its own widened bounds,
                // so only the earlier clicks can fail.
                for (EventSnapshot s : deque ){
                    if (!bounds.contains( s.getBounds())){
                        return false;
                    }
                }
                return true;
            }

            public final boolean isNonWebView(View view){
                return view!= null && !(view instanceof WebView);
            }

            public final boolean isTapOrLongPress(ActionType actionType){
                return ActionType.Tap == actionType || ActionType.LongPress == actionType  ;

            }


            @Override
            public String toString(){
                return Strings.builder("rageClick").append( super.toString()).toString();
            }
        };
    }



    public final StruggleDetector.Task createTooManyTiltsTask(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> thresholds) {
        // Counts tilts in the store's Tilt deque against the TOO_MANY_TILTS repeat count and
        // timeframe.
        return new EventWindow(eventStore.getEvents(EventType.Tilt),
                thresholds.get(UserAnomalyEvent.AnomalyType.TOO_MANY_TILTS).getRepeatedActionTrigger(),
                thresholds.get(UserAnomalyEvent.AnomalyType.TOO_MANY_TILTS).getTriggerTimeframeMs()) {

            @Override
            public void run(EventRecord e) {
                LOG.log('d', "Tilt action %s",UserAnomalyEvent.AnomalyType.TOO_MANY_TILTS);
                e.setContextInfo( new UserAnomalyEvent(UserAnomalyEvent.AnomalyType.TOO_MANY_TILTS, isAcceptLimitReached(), getAcceptCounter()));
            }


            // Adds no filter of its own: accept is inherited from EventWindow, and no snapshot
            // comparison takes place.
            @Override
            public boolean isAccepted() {
                return true;
            }

            @Override
            public String toString(){
                return Strings.builder("tooManyTilts").append( TaskFactory.class.getSimpleName()).toString();
            }
        };
    }

    public final StruggleDetector.Task createZoomTask(Map<UserAnomalyEvent.AnomalyType, StruggleConfiguration.Threshold> thresholds) {
        // Fires on a single ZoomIn or ZoomOut action, unless the hit view handles scaling itself.
        return new StruggleDetector.Task() {

            @Override
            public boolean accept(EventRecord e) {
                boolean accepted = isZoomAction(e.getActionType()) && !isZoomBlocked(e.getHitView());
                LOG.log('d', "zoom accept %s",accepted);
                return accepted;
            }
            // views that handle zooming themselves are not counted
            public final boolean isZoomBlocked(View view){
                if (view instanceof WebView){
                    return true;
                }
                // An ImageView counts as handling zoom only when its scale type is MATRIX.
                if (view instanceof ImageView && ImageView.ScaleType.MATRIX == ((ImageView)view).getScaleType()){
                    return true;
                }
                // Asks ViewUtils.findAncestor, with a limit argument of 3, for a view that
                // implements OnScaleGestureListener.
                View scaleHandler = ViewUtils.findAncestor(view, 3, new Filter<View>() {
                    @Override
                    public boolean apply(View view) {
                        return view instanceof ScaleGestureDetector.OnScaleGestureListener;
                    }
                });
                return (scaleHandler != null);

            }
            public final boolean isZoomAction(ActionType actionType){
                return ActionType.ZoomIn == actionType || ActionType.ZoomOut == actionType;
            }


            @Override
            public void run(EventRecord e) {
                LOG.log('d', "ZOOM action %s",UserAnomalyEvent.AnomalyType.ZOOM);
                // Like a dead click, a zoom is flagged from one event, with no counter.
                e.setContextInfo( new UserAnomalyEvent(UserAnomalyEvent.AnomalyType.ZOOM, true, null));

            }

            @Override
            public String toString(){
                return "zoom";
            }
        };
    }



}
