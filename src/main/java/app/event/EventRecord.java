package app.event;

import android.graphics.Point;
import android.view.View;

import app.config.ResolutionSpec;
import app.deviceinfo.Metrics;
import app.events.ActionType;
import app.events.EventKind;
import app.metrics.ScreenNameTracker;
import app.metrics.ScreenTimerPair;
import app.monitor.ScreenPrivacyRules;
import app.payload.HttpEvent;
import app.serialization.JsonSerializable;
import app.view.ViewBounds;
import views.ViewInfo;
import web.EventMetadata;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One event on its way through the processor chains: what happened, where, and what the
 * processors attached to it.
 */
public class EventRecord {

    /** A start point that says the touch position is not to be reported. */
    public static final Point INVALID_POINT = new Point(-1, -1);

    private String name;
    private String screenId;
    private UUID sessionUuid;
    private String sessionId;
    private int sequenceNumber;
    private long timestamp;
    private long startTime;
    private long durationMs;
    private String pageTitle;
    private String text;
    private EventKind eventType;
    private ActionType actionType;
    /**
     * -1 means no index; Tilt events carry the orientation here.
     */
    private int eventIndex = -1;
    private int screenIndex;
    private String stateKey;
    private String className;
    private Collection elements;
    private String elementName;
    private String elementId;
    private Class viewClass;
    private String screenName;
    private ScreenTimerPair pageState;
    private Map attributes;
    /**
     * Strong references to views: they keep the views alive until prepare() clears them.
     */
    private View hitView;
    private View inputView;
    private View targetView;
    private Point startPoint;
    private Point screenPoint;
    private Map viewTags;
    private UserAnomalyEvent contextInfo;
    private VisualPayload snapshot;
    private JSONObject jsonData;
    private HttpEvent rawCapture;
    private EventSource event;
    private String value;
    private String details;
    private List nodes;
    private Collection sharedElements;
    private Throwable crashCause;
    private Thread crashThread;
    private long crashTime;
    private int pressCount;
    private boolean fatal;
    private Map<Thread, StackTraceElement[]> threadStacks;
    private String customName;
    private int customValue;
    private Map customData;
    private boolean masked;
    private boolean dispatched;
    private boolean trusted;
    /**
     * Weak, so the origin view can be collected while the record lives.
     */
    private WeakReference viewRef;
    /**
     * These three are created once and never replaced; the add methods append, so repeated calls
     * pile up duplicates.
     */
    private final Collection hiddenElements = new ArrayList();
    private final Collection pendingItems = new ArrayList();
    private final Map properties = new HashMap();
    private boolean completed;
    private boolean finished;
    private boolean flagged;

    /**
     * The dispatcher stores the session id here.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The dispatcher stores the session hash here.
     */
    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public UUID getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(UUID sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Set only for focus changes, from the FocusTime property.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Holds the wall-clock time in ms at which the signal was taken, as the dispatcher sets it,
     * not a length of time.
     */
    public long getDurationMs() {
        return durationMs;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public EventKind getEventType() {
        return eventType;
    }

    public void setEventType(EventKind eventType) {
        this.eventType = eventType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    public String getStateKey() {
        return stateKey;
    }

    public String getClassName() {
        return className;
    }

    public Collection getElements() {
        return elements;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public Class getViewClass() {
        return viewClass;
    }

    public String getScreenName() {
        return screenName;
    }

    public ScreenTimerPair getPageState() {
        return pageState;
    }

    public Map getAttributes() {
        return attributes;
    }

    public View getHitView() {
        return hitView;
    }

    public void setHitView(View hitView) {
        this.hitView = hitView;
    }

    public View getInputView() {
        return inputView;
    }

    public void setInputView(View inputView) {
        this.inputView = inputView;
    }

    public View getTargetView() {
        return targetView;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Point startPoint) {
        this.startPoint = startPoint;
    }

    public Point getScreenPoint() {
        return screenPoint;
    }

    public Map getViewTags() {
        return viewTags;
    }

    public UserAnomalyEvent getContextInfo() {
        return contextInfo;
    }

    public void setContextInfo(UserAnomalyEvent contextInfo) {
        this.contextInfo = contextInfo;
    }

    public VisualPayload getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(VisualPayload snapshot) {
        this.snapshot = snapshot;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    public HttpEvent getRawCapture() {
        return rawCapture;
    }

    public void setRawCapture(HttpEvent rawCapture) {
        this.rawCapture = rawCapture;
    }

    public EventSource getEvent() {
        return event;
    }

    public String getValue() {
        return value;
    }

    public String getDetails() {
        return details;
    }

    public List getNodes() {
        return nodes;
    }

    public void setNodes(List nodes) {
        this.nodes = nodes;
    }

    public Collection getSharedElements() {
        return sharedElements;
    }

    public void setSharedElements(Collection sharedElements) {
        this.sharedElements = sharedElements;
    }

    public Throwable getCrashCause() {
        return crashCause;
    }

    public Thread getCrashThread() {
        return crashThread;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public int getPressCount() {
        return pressCount;
    }

    /**
     * Decides in the queue stage whether the record goes to onApplicationTerminate instead of
     * addEvent.
     */
    public boolean isFatal() {
        return fatal;
    }

    public Map<Thread, StackTraceElement[]> getThreadStacks() {
        return threadStacks;
    }

    public String getCustomName() {
        return customName;
    }

    public int getCustomValue() {
        return customValue;
    }

    public Map getCustomData() {
        return customData;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
    }

    public boolean isDispatched() {
        return dispatched;
    }

    public boolean isTrusted() {
        return trusted;
    }

    private JsonSerializable contentInfo;

    public JsonSerializable getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(JsonSerializable contentInfo) {
        this.contentInfo = contentInfo;
    }

    private JsonSerializable deviceInfo;

    public JsonSerializable getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(JsonSerializable deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private ResolutionSpec frameInfo;

    public ResolutionSpec getFrameInfo() {
        return frameInfo;
    }

    public void setFrameInfo(ResolutionSpec frameInfo) {
        this.frameInfo = frameInfo;
    }

    private Metrics sessionState;

    public Metrics getSessionState() {
        return sessionState;
    }

    public void setSessionState(Metrics sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * Drops the views a record holds before it waits in the queue, so a queued event keeps no
     * activity alive.
     */
    public static void prepare(EventRecord record) {
        // Only these four references are cleared; everything else the record holds stays.
        record.hitView = null;
        record.inputView = null;
        record.targetView = null;
        record.viewRef = null;
    }

    public String describe() {
        // name holds the session id set at dispatch, so that is what "session" prints.
        return "EventRecord{" + eventType + ", " + actionType + ", session " + name + ", screen " + screenName + "}";
    }

    public void setViewRef(WeakReference viewRef) {
        // prepare() clears this, so getOriginView() returns null afterwards.
        this.viewRef = viewRef;
    }

    /** The view group a gesture started in, while it lives. */
    public View getOriginView() {
        // Null both when no reference was set and when the view has been collected.
        return viewRef == null ? null : (View) viewRef.get();
    }

    public Collection getHiddenElements() {
        return hiddenElements;
    }

    /**
     * elements must not be null: addAll throws on null.
     */
    public void addHiddenElements(Collection elements) {
        hiddenElements.addAll(elements);
    }

    public Collection getPendingItems() {
        return pendingItems;
    }

    public void addPendingItems(Collection items) {
        pendingItems.addAll(items);
    }

    public Map getProperties() {
        return properties;
    }

    /**
     * values must not be null: putAll throws on null.
     */
    public void putProperties(Map values) {
        properties.putAll(values);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * One-way: no method clears this flag again.
     */
    public void markCompleted() {
        completed = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * One-way: no method clears this flag again.
     */
    public void markFinished() {
        finished = true;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * One-way: no method clears this flag again.
     */
    public void markFlagged() {
        flagged = true;
    }

    private ViewBounds gestureStart;
    private ViewBounds gestureEnd;
    private ViewInfo targetViewInfo;
    private EventMetadata webElement;

    /** Where a gesture started, in screen pixels. */
    public ViewBounds getGestureStart() {
        return gestureStart;
    }

    public void setGestureStart(ViewBounds gestureStart) {
        this.gestureStart = gestureStart;
    }

    /** Where a gesture ended. */
    public ViewBounds getGestureEnd() {
        return gestureEnd;
    }

    public void setGestureEnd(ViewBounds gestureEnd) {
        this.gestureEnd = gestureEnd;
    }

    /** What the event's target view looked like. */
    public ViewInfo getTargetViewInfo() {
        return targetViewInfo;
    }

    public void setTargetViewInfo(ViewInfo targetViewInfo) {
        this.targetViewInfo = targetViewInfo;
    }

    /** The web element a hybrid (Web) event describes. */
    public EventMetadata getWebElement() {
        return webElement;
    }

    public void setWebElement(EventMetadata webElement) {
        this.webElement = webElement;
    }

    // Set by the event dispatcher from the signal it turns into this record.

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setPageState(ScreenTimerPair pageState) {
        this.pageState = pageState;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    /**
     * time is wall-clock ms; the dispatcher passes the current time when the signal carries none.
     */
    public void setCrash(Throwable cause, Thread thread, long time, Map<Thread, StackTraceElement[]> threadStacks,
                         boolean fatal) {
        this.crashCause = cause;
        this.crashThread = thread;
        this.crashTime = time;
        this.threadStacks = threadStacks;
        this.fatal = fatal;
    }

    /**
     * Leaves customValue untouched.
     */
    public void setCustom(String customName, Map customData) {
        this.customName = customName;
        this.customData = customData;
    }

    private ScreenNameTracker.ScreenNamesState screenNames;
    private ScreenPrivacyRules screenRules;

    /** The screen names (activity, fragments, screen) when the event happened. */
    public ScreenNameTracker.ScreenNamesState getScreenNames() {
        return screenNames;
    }

    public void setScreenNames(ScreenNameTracker.ScreenNamesState screenNames) {
        this.screenNames = screenNames;
    }

    /** The masking rules of the event's screen. */
    public ScreenPrivacyRules getScreenRules() {
        return screenRules;
    }

    public void setScreenRules(ScreenPrivacyRules screenRules) {
        this.screenRules = screenRules;
    }
}
