/*
 * Builds the description attached to each event as its content. Debug events get a LogEntry.
 * Touch, view and dialog events get a ViewDescription drawn from the target view, and screen, key,
 * tilt, web and background events get one filled from the event itself. Payload events pass
 * through untouched, and an event whose description cannot be built is discarded. The shared
 * firstEvent flag is set on each Activity or Fragment event and consumed by the next tap or long
 * press, which is then marked as the first event. Static tables map view classes to display names
 * and to the ordered attributes tried when picking a view's text label.
 */
package app.capture;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.agent.Strings;
import app.deviceinfo.LogEntry;
import app.deviceinfo.ViewDescription;
import app.event.EventRecord;
import app.event.EventTypes;
import app.event.TextInfo;
import app.events.ActionType;
import app.locale.CollectionUtils;
import app.locale.OrientationUtils;
import logging.Logger;
import logging.LoggerFactory;
import app.serialization.JsonSerializable;
import collections.ClassNameMap;
import views.ViewInfo;
import views.ViewUtils;
import web.EventMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewDescriptionProcessor extends EventProcessor {
    public static final Logger logger = LoggerFactory.getLogger(ViewDescriptionProcessor.class);
    /**
     * Maps a view class to its display name and is filled in the static block; getDisplayName
     * falls back to the class's simple name.
     */
    public static final ClassNameMap classNames = new ClassNameMap();
    /**
     * Attribute order tried by getTextValue for classes without their own entry in
     * classAttributes.
     */
    public static final List<ViewAttribute> defaultAttributes;
    public static final ClassNameMap classAttributes;
    /**
     * Shared with the caller; true means the next tap or long press is the first one after an
     * Activity or Fragment event.
     */
    public final AtomicBoolean firstEvent;
    public static final String processorName = ViewDescriptionProcessor.class.getSimpleName();

    public ViewDescriptionProcessor(AtomicBoolean atomicBoolean) {
        firstEvent = atomicBoolean;
    }

    @Override
    public EventProcessor.ProcessResult process(EventRecord next, EventTypes.EventType moment) {
        // Payload events keep whatever content they already have.
        if (EventTypes.EventType.PayLoad == moment) {
            return EventProcessor.ProcessResult.Processed;
        }
        // Arms the first-event flag so buildViewDescription marks the next tap or long press.
        if (EventTypes.EventType.Activity == moment || EventTypes.EventType.Fragment == moment) {
            firstEvent.set(true);
        }
        JsonSerializable json = moment == EventTypes.EventType.Debug ? buildDebugDescription(next) : buildDescription(moment, next);
        // A null description, for example a touch without target view info, discards the event.
        if (json == null) {
            logger.log('w', Strings.builder("Could not build a ViewDescription for ").append(next.getTargetViewInfo()).toString());
            return EventProcessor.ProcessResult.Discard;
        }
        if (logger.isDebugEnabled()) {
            logger.log('i', "event %s", json);
        }
        next.setContentInfo(json);
        return EventProcessor.ProcessResult.Processed;
    }

    @Override
    public String toString() {
        return processorName;
    }

    /**
     * Maps debug event fields into a LogEntry: screen index as id, duration as timestamp, state
     * key as message, class name as error message and the elements as prev.
     */
    public final JsonSerializable buildDebugDescription(EventRecord nextEvent) {
        return LogEntry.builder().setId(nextEvent.getScreenIndex()).setTimestamp(nextEvent.getDurationMs()).setMessage(nextEvent.getStateKey()).setErrorMessage(nextEvent.getClassName()).setPrev(nextEvent.getElements()).build();
    }

    /**
     * Touch, View and Dialog events return buildViewDescription's result, or null when there is no
     * view info. Other types fill the builder created from action type and element name, and
     * unlisted types return it with only those two values.
     */
    public ViewDescription buildDescription(EventTypes.EventType currentMoment, EventRecord nextEvent) {
        ViewDescription.ViewDescriptionBuilder descriptionBuilder;
        String elementId = nextEvent.getElementId();
        descriptionBuilder = ViewDescription.builder(nextEvent.getActionType(), nextEvent.getElementName());
        switch (currentMoment) {
            case Touch:
            case View:
            case Dialog:
                if (nextEvent.getTargetViewInfo() != null) {
                    return buildViewDescription(nextEvent);
                }
                logger.log('w', "View Info is null, there won't be a EventDescription associated with last User event");
                return null;
            case PageUnload:
            case Activity:
            case Fragment:
            case StartScreenName:
                Class viewClass = nextEvent.getViewClass();
                String name = nextEvent.getElementName();
                // Name order for screen events: element name, else the view class's simple name;
                // an Activity event then prefers a non-empty activity name, and a Fragment event
                // prefers the last fragment name, else the best screen name.
                if (viewClass != null) {
                    descriptionBuilder.setTypeName(getDisplayName(viewClass));
                    if (TextUtils.isEmpty(name)) {
                        name = viewClass.getSimpleName();
                    }
                }
                if (currentMoment == EventTypes.EventType.Activity && !TextUtils.isEmpty(nextEvent.getScreenNames().getActivityName())) {
                    name = nextEvent.getScreenNames().getActivityName();
                }
                // For example, a Fragment event with an empty last fragment name takes getBestName
                // and is typed Fragment regardless of its view class.
                if (currentMoment == EventTypes.EventType.Fragment) {
                    descriptionBuilder = descriptionBuilder.setTypeName("Fragment").setFragment(true);
                    name = TextUtils.isEmpty(nextEvent.getScreenNames().getLastFragmentName()) ? nextEvent.getScreenNames().getBestName() : nextEvent.getScreenNames().getLastFragmentName();
                }
                if (!TextUtils.isEmpty(elementId)) {
                    descriptionBuilder.setId(elementId);
                }
                descriptionBuilder.setText(name)
                        .setActivityName(nextEvent.getScreenNames().getActivityName())
                        .setScreenName(name)
                        .setChildIds(collectChildIds(nextEvent.getHiddenElements()));
                break;
            case Key:
                descriptionBuilder.setText(nextEvent.getActionType().toString())
                        .setChildIds(collectChildIds(nextEvent.getHiddenElements()))
                        .setTypeName("Hardware Key");
                break;
            case Tilt:
                // The event index is converted back to an orientation name here.
                descriptionBuilder.setText(OrientationUtils.orientationToString(nextEvent.getEventIndex()))
                        .setTypeName("Device");
                break;
            // Web events take every field from the event's EventMetadata rather than from a view.
            case Web:
                EventMetadata eventMetadata = nextEvent.getWebElement();
                descriptionBuilder.setText(eventMetadata.getName())
                        .setTypeName(eventMetadata.getType())
                        .setValue(eventMetadata.getValue())
                        .setVisualName(eventMetadata.getVisualName())
                        .setHint(eventMetadata.getHint())
                        .setTitle(eventMetadata.getTitle());
                break;
            case AppBackground:
                descriptionBuilder.setText("AppBackground")
                        .setTypeName(nextEvent.getActionType().toString());
                break;
            default:
                break;
        }
        return descriptionBuilder.build();
    }

    /**
     * Describes the target view. Masked views get "*****" as value and visual name and no content
     * description, and a missing id becomes "0". The first-event flag is consumed only by taps and
     * long presses, so other actions leave it armed.
     */
    public final ViewDescription buildViewDescription(EventRecord nextEvent) {
        ViewInfo view = nextEvent.getTargetViewInfo();
        if (view == null) {
            return null;
        }
        ViewDescription.ViewDescriptionBuilder builder = ViewDescription.newBuilder();
        Point point = ViewUtils.toPoint(view.getBounds());
        // The event's start point wins; the view bounds are converted to a point only as a
        // fallback.
        builder.setPoint(nextEvent.getStartPoint() != null ? nextEvent.getStartPoint() : point);
        String valueText = null;
        String visualName = null;
        if (view.isMasked()) {
            valueText = "*****";
            visualName = "*****";
        } else {
            valueText = getValueText(view);
            visualName = view.getVisualName();
        }
        int index = view.getIndex();
        // Negative indexes are left out of the description.
        if (index >= 0) {
            builder.setIndex(index);
        }
        boolean isFirstEvent = false;
        if (ActionType.isTapOrLongPress(nextEvent.getActionType())) {
            isFirstEvent = firstEvent.getAndSet(false);
        }
        Class viewClass = view.getViewClass();
        return builder.setActionType(nextEvent.getActionType())
                .setFirstEvent(isFirstEvent)
                .setVisualName(visualName)
                .setValue(valueText)
                .setTypeName(getDisplayName(viewClass))
                .setClassName(viewClass.getSimpleName())
                .setText(getTextValue(view))
                .setScreenName(nextEvent.getElementName())
                .setActivityName(nextEvent.getScreenNames().getActivityName())
                .setComponentId((String) firstNonNull(view.getId(), "0"))
                .setRecordInfo(nextEvent)
                .setTouchInfo(nextEvent)
                .setSelector(view.getSelector())
                .setInHierarchy(view.isInHierarchy())
                .setChildIds(collectChildIds(nextEvent.getHiddenElements()))
                .setContentDescription(view.isMasked() ? null : view.getContentDescription())
                .build();
    }

    /**
     * RadioButton is tested first because it is itself a CompoundButton; this way it reports its
     * text while other compound buttons report ON or OFF from their checked state. Other views
     * report their text, and masked views report null.
     */
    public static String getValueText(ViewInfo view) {
        if (view.isMasked()) {
            return null;
        }
        Class<?> viewClass = view.getViewClass();
        if (RadioButton.class.isAssignableFrom(viewClass)) {
            return view.getText();
        }
        if (CompoundButton.class.isAssignableFrom(viewClass)) {
            return view.isChecked() ? "ON" : "OFF";
        }
        return view.getText();
    }

    public static Object firstNonNull(Object value, Object fallback) {
        if (value == null) {
            return fallback;
        }
        return value;
    }

    public final String getDisplayName(Class<?> viewClass) {
        String simpleName = (String) classNames.get(viewClass);
        return TextUtils.isEmpty(simpleName) ? viewClass.getSimpleName() : simpleName;
    }

    /**
     * Tries the class's attributes in order and returns the first non-empty value. For an unmasked
     * TextView with no tag but the text "OK", the Text attribute yields "OK". Null comes back only
     * when every attribute is empty.
     */
    public final String getTextValue(ViewInfo view) {
        String value = null;
        for (ViewAttribute attribute : getAttributesFor(view.getViewClass())) {
            value = getAttributeValue(view, attribute);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Text and content description are withheld for masked views, while hint, id, tag and class
     * name are returned either way.
     */
    public final String getAttributeValue(ViewInfo view, ViewAttribute attribute) {
        switch (attribute) {
            case ContentDescription:
                return !view.isMasked() ? view.getContentDescription() : null;
            case Text:
                return !view.isMasked() ? view.getText() : null;
            case Hint:
                return view.getHint();
            case Id:
                return view.getId();
            case Class:
                return view.getViewClass().getSimpleName();
            case Rect:
                // The rect description is computed, but the tag is what gets returned
                ViewUtils.describeRect(view.getBounds());
                return view.getTag();
            case Tag:
                return view.getTag();
            default:
                return null;
        }
    }

    /**
     * Collects the text of entries whose isRender is false and removes those entries from the
     * given collection through the iterator; a null or empty input returns null rather than an
     * empty list.
     */
    public final Collection<String> collectChildIds(Collection<TextInfo> childrenInfo) {
        if (CollectionUtils.isNullOrEmpty(childrenInfo)) {
            return null;
        }
        List<String> ids = new ArrayList(childrenInfo.size());
        Iterator<TextInfo> iterator = childrenInfo.iterator();
        while (iterator.hasNext()) {
            TextInfo textInfo = (TextInfo) iterator.next();
            if (!textInfo.isRender()) {
                ids.add(textInfo.getText());
                iterator.remove();
            }
        }
        return ids;
    }

    /**
     * Falls back to defaultAttributes when the class has no list of its own.
     */
    public final List<ViewAttribute> getAttributesFor(Class<?> viewClass) {
        List<ViewAttribute> attributes = (List) classAttributes.get(viewClass);
        return attributes == null ? defaultAttributes : attributes;
    }

    static {
        // Display names for common platform classes, looked up by getDisplayName.
        classNames.put(TextView.class, "Label");
        classNames.put(EditText.class, "Input");
        classNames.put(Button.class, "Button");
        classNames.put(CompoundButton.class, "CheckBox");
        classNames.put(RadioButton.class, "RadioButton");
        classNames.put(DatePicker.class, "DateSelector");
        classNames.put(Activity.class, "Activity");
        classNames.put(Dialog.class, "AlertDialog");
        classNames.put(WebView.class, "WebView");
        classNames.put(ImageView.class, "ImageView");
        // Default label order: tag, text, content description, id, then class name.
        ViewAttribute[] defaults = new ViewAttribute[5];
        defaults[0] = ViewAttribute.Tag;
        defaults[1] = ViewAttribute.Text;
        defaults[2] = ViewAttribute.ContentDescription;
        defaults[3] = ViewAttribute.Id;
        defaults[4] = ViewAttribute.Class;
        defaultAttributes = new ArrayList(Arrays.asList(defaults));
        classAttributes = new ClassNameMap();
        Class cls = TextView.class;
        ViewAttribute[] attributes = new ViewAttribute[5];
        attributes[0] = ViewAttribute.Tag;
        attributes[1] = ViewAttribute.Text;
        attributes[2] = ViewAttribute.ContentDescription;
        attributes[3] = ViewAttribute.Id;
        attributes[4] = ViewAttribute.Class;
        classAttributes.put(cls, new ArrayList(Arrays.asList(attributes)));
        // Compound buttons try the id before the text.
        cls = CompoundButton.class;
        attributes = new ViewAttribute[4];
        attributes[0] = ViewAttribute.Tag;
        attributes[1] = ViewAttribute.Id;
        attributes[2] = ViewAttribute.Text;
        attributes[3] = ViewAttribute.Class;
        classAttributes.put(cls, new ArrayList(Arrays.asList(attributes)));
        // EditText tries the hint where other views try text, so its typed contents never become
        // its label.
        cls = EditText.class;
        attributes = new ViewAttribute[5];
        attributes[0] = ViewAttribute.Tag;
        attributes[1] = ViewAttribute.Hint;
        attributes[2] = ViewAttribute.ContentDescription;
        attributes[3] = ViewAttribute.Id;
        attributes[4] = ViewAttribute.Class;
        classAttributes.put(cls, new ArrayList(Arrays.asList(attributes)));
        cls = EventMetadata.class;
        attributes = new ViewAttribute[2];
        attributes[0] = ViewAttribute.Tag;
        attributes[1] = ViewAttribute.ContentDescription;
        classAttributes.put(cls, new ArrayList(Arrays.asList(attributes)));
        // Dialogs have no id or class fallback, so their label can be null.
        cls = Dialog.class;
        attributes = new ViewAttribute[3];
        attributes[0] = ViewAttribute.Tag;
        attributes[1] = ViewAttribute.ContentDescription;
        attributes[2] = ViewAttribute.Text;
        classAttributes.put(cls, new ArrayList(Arrays.asList(attributes)));
    }

    public enum ViewAttribute {
        ContentDescription,
        Text,
        Hint,
        Id,
        Class,
        Rect,
        Tag
    }
}
