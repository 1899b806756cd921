/*
 * Keeps a record of recent user and screen activity and feeds it back into later crash, payload
 * and custom events. Screen-level events are stored under all three kinds in the MetricsCache,
 * while touch, key and view events are stored only under crashReport and rawCapture, each keyed by
 * the event's duration value. Crash, payload and custom events then look up the stored entry
 * closest to their own duration and attach it as device info.
 */
package app.capture;

import android.text.TextUtils;

import app.deviceinfo.MapPayload;
import app.event.EventRecord;
import app.event.EventTypes;
import app.event.MetricsCache;
import app.events.EventKind;
import views.ViewInfo;

import java.util.HashMap;
import java.util.Map;

public class EventDataProcessor extends EventProcessor {
  public final MetricsCache dataStore;

  public EventDataProcessor(MetricsCache store) {
    dataStore = store;
  }

  @Override
  public ProcessResult process(EventRecord event, EventTypes.EventType type) {
    switch (type) {
      case AppBackground:
      case Tilt:
      case Activity:
      case Fragment:
      case Dialog:
        // buildEventData runs once per store call, so each kind receives its own freshly built
        // map.
        dataStore.store(EventKind.custom, buildEventData(event),
            event.getDurationMs());
        dataStore
            .store(EventKind.crashReport, buildEventData(event), event.getDurationMs());
        dataStore
            .store(EventKind.rawCapture, buildEventData(event), event.getDurationMs());
        break;
      case Touch:
      case Key:
      case View:
        dataStore
            .store(EventKind.crashReport, buildEventData(event), event.getDurationMs());
        dataStore
            .store(EventKind.rawCapture, buildEventData(event), event.getDurationMs());
        break;
      // When no entry is found, the event keeps whatever device info it already had.
      case Crash:
        Map<String, ?> crashData = dataStore.findClosest(EventKind.crashReport,
            event.getDurationMs());
        if (crashData != null) {
          event.setDeviceInfo(new MapPayload(crashData));
        }
        break;
      case PayLoad:
        Map<String, ?> captureData = dataStore.findClosest(EventKind.rawCapture,
            event.getDurationMs());
        if (captureData != null) {
          event.setDeviceInfo(new MapPayload(captureData));
        }
        break;
      case Custom:
        // Custom events that already carry device info keep it; only those without it are filled
        // from the closest custom entry.
        if (event.getDeviceInfo() == null) {
          Map<String, ?> captureDataCustom = dataStore.findClosest(EventKind.custom,
              event.getDurationMs());
          if (captureDataCustom != null) {
            event.setDeviceInfo(new MapPayload(captureDataCustom));
          }
        }
      default:
        break;
    }

    return ProcessResult.Processed;
  }

  /**
   * Always records the action and the best screen name; component id, visual name and selector are
   * added only when the target view exists and the value is non-empty.
   */
  public final Map<String, ?> buildEventData(EventRecord next) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("action", next.getActionType().toString());
    dataMap.put("applicationPage", next.getScreenNames().getBestName());
    ViewInfo eventView = next.getTargetViewInfo();
    if (eventView != null) {
      String id = eventView.getId();
      if (!TextUtils.isEmpty(id)) {
        dataMap.put("componentId", id);
      }
      String visualName = eventView.getVisualName();
      if (!TextUtils.isEmpty(visualName)) {
        dataMap.put("visualName", visualName);
      }
      String selector = eventView.getSelector();
      if (!TextUtils.isEmpty(selector)) {
        dataMap.put("selector", selector);
      }
    }
    return dataMap;
  }
}
