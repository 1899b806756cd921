/*
 * Supplies target and input views for events when the ViewTreeCapture's platform view is a
 * SurfaceView. If the event carries view tags, a tree is built from them at once. Otherwise the
 * tree is requested through buildFlutterTree on the UI thread executor, with a 1000 ms limit, and
 * the callback fills in the views. Crash and Debug events, and events on any other kind of
 * platform view, pass through unchanged.
 */
package app.capture;

import android.view.SurfaceView;
import android.view.View;

import app.event.EventRecord;
import app.event.EventTypes;
import app.locale.ResultCallback;
import app.scheduler.UiThreadExecutor;
import app.scheduler.UiThreadExecutorImpl;
import logging.Logger;
import logging.LoggerFactory;

import java.util.Map;

public class FlutterTreeProcessor extends EventProcessor {

  public static final Logger logger =
      LoggerFactory.getLogger(FlutterTreeProcessor.class);
  public final ViewTreeCapture tracker;
  public final UiThreadExecutor executor;

  public FlutterTreeProcessor(ViewTreeCapture viewTreeHandler,
      UiThreadExecutor executor) {
    this.tracker = viewTreeHandler;
    this.executor = executor;
  }

  @Override
  public ProcessResult process(final EventRecord originalEvent, EventTypes.EventType type) {
    if (EventTypes.EventType.Crash == type || type == EventTypes.EventType.Debug) {
      return ProcessResult.Processed;
    }
    if (tracker.findPlatformView() instanceof SurfaceView) {
      Map paths = originalEvent.getViewTags();
      if (paths != null && !paths.isEmpty()) {
        // The same density is passed for both scale arguments, with the tracker's screen area as
        // the bounds; a null result drops the event.
        View view =
            tracker.buildViewTree(paths, ViewTreeCapture.density,
                ViewTreeCapture.density,
                tracker.screenArea);
        if (view == null) {
          return ProcessResult.Discard;
        }
        originalEvent.setInputView(view);
        originalEvent.setTargetView(view);
      } else {
        try {
          // The action is handed to the executor with a 1000 ms limit, and onTimeout covers the
          // case where no result arrives in time.
          executor.runAndWait(new UiThreadExecutor.UiAction() {
            @Override
            public void runAction(final UiThreadExecutorImpl.Completion
                completion) {
              ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResult(Object result, boolean success, Exception failure) {
                  handleResult((View) result, success, failure);
                }

                public void handleResult(View result, boolean success,
                    Exception failure) {
                  // On failure the event is marked finished and the error text is saved as a
                  // property, but process still returns Processed, so the event is not discarded.
                  if (success) {
                    originalEvent.setTargetView(result);
                    originalEvent.setInputView(result);
                  } else {
                    originalEvent.markFinished();
                    originalEvent
                        .putProperty("Flutter_FlutterProcessor_1",
                            "error: " + failure + " " + (failure != null ? failure.getMessage() : " "));
                  }
                  // Completion is signalled on both success and failure, and only after the event
                  // has been updated.
                  if (completion != null) {
                    completion.finish();
                  }
                }
              };
              getTracker(FlutterTreeProcessor.this)
                  .buildFlutterTree(resultCallback, originalEvent);
            }

            @Override
            public void onTimeout
                () {
              getLogger().log('e', "timeout trying to get flutter tree");
              originalEvent.markFinished();
              originalEvent
                  .putProperty("Flutter_FlutterProcessor_2", "timeout!!: ");
            }
          }, 1000L);
        } catch (InterruptedException e) {
          // An interruption while waiting is recorded on the event in the same way as a failed
          // build.
          logger.logException('e', "error trying to get flutter tree", e);
          originalEvent.markFinished();
          originalEvent.putProperty("Flutter_FlutterProcessor_3",
              "error: " + e.getMessage());
        }
      }
    }
    return ProcessResult.Processed;
  }

  /**
   * Static accessors let the anonymous action and callback reach the tracker and the logger.
   */
  public static ViewTreeCapture getTracker(FlutterTreeProcessor processor) {

    return processor.tracker;
  }

  public static Logger getLogger() {

    return logger;
  }
}
