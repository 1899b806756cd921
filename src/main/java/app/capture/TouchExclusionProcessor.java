/*
 * Drops touch events that land on a WebView when hybrid mode is on and the tracked platform view
 * is a SurfaceView. process walks the event's origin view with a WebViewFinder, which stops at the
 * first WebView. The finder asks the UI thread executor to pass that view to
 * FlushHandler.trackView and records its screen rectangle. A touch is then discarded if its screen
 * point, gesture start or gesture end lies inside that rectangle. Every other case, including
 * non-touch events and runs where no WebView is found, returns Processed.
 */
package app.capture;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import agent.FlushHandler;
import agent.transport.MetadataStore;
import app.event.EventRecord;
import app.event.EventTypes;
import app.scheduler.UiThreadExecutor;
import app.scheduler.UiThreadExecutorImpl;
import logging.Logger;
import logging.LoggerFactory;
import traversal.ViewTraverser;
import views.ViewUtils;

public class TouchExclusionProcessor extends EventProcessor {
  public static final Logger logger =
      LoggerFactory.getLogger(TouchExclusionProcessor.class);
  public final ViewTraverser viewTraverser;
  public final Boolean hybridMode;
  public final UiThreadExecutor executor;
  public final ViewTreeCapture flutterTracker;

  public TouchExclusionProcessor(MetadataStore metadataStore,
      ViewTreeCapture flutterViewTreeTracker, UiThreadExecutor executor,
      ViewTraverser viewTraverser) {

    this.viewTraverser = viewTraverser;
    this.hybridMode = (Boolean) metadataStore
        .getMetadataOrDefault("isHybridMode", false);
    this.executor = executor;
    this.flutterTracker = flutterViewTreeTracker;
  }

  @Override
  public ProcessResult process(final EventRecord event,
      EventTypes.EventType moment) {
    // Crash and Debug events, and every event when hybrid mode is off, pass through unchanged.
    if (moment == EventTypes.EventType.Crash ||
        moment == EventTypes.EventType.Debug || !hybridMode) {
      return ProcessResult.Processed;
    }

    if (flutterTracker != null && flutterTracker.findPlatformView()
        instanceof SurfaceView) {
      WebViewFinder finder = new WebViewFinder(executor);
      viewTraverser.traverse(event.getOriginView(), finder);
      if (finder.bounds != null) {
        if (moment == EventTypes.EventType.Touch) {
          // Points are checked in order and the first hit discards; gesture coordinates are floats
          // rounded to the nearest integer, so 10.5 becomes 11 before the contains test.
          if (event.getScreenPoint() != null &&
              finder.bounds.contains(event.getScreenPoint().x,
                  event.getScreenPoint().y)) {
            return ProcessResult.Discard;
          } else if (event.getGestureStart() != null &&
              finder.bounds.contains(Math.round(event.getGestureStart().getX()),
                  Math.round(event.getGestureStart().getY()))) {
            return ProcessResult.Discard;
          } else if (event.getGestureEnd() != null &&
              finder.bounds.contains(Math.round(event.getGestureEnd().getX()),
                  Math.round(event.getGestureEnd().getY()))) {
            return ProcessResult.Discard;
          }
        }
      }
    }
    return ProcessResult.Processed;
  }

  public static Logger getLogger() {
    return logger;
  }

  public static class WebViewFinder extends ViewTraverser.SelectorVisitor {
    public final UiThreadExecutor executor;
    /**
     * Screen rectangle of the first WebView found; it stays null when none is found or when
     * runAndWait throws.
     */
    public Rect bounds;

    public WebViewFinder(UiThreadExecutor executor) {
      this.executor = executor;
    }

    @Override
    public ViewTraverser.VisitResult visitView(final View child) {
      if (child instanceof WebView) {
        try {
          // Errors from trackView are caught inside the action, so the bounds are still recorded
          // after it returns; the action is given 200 ms.
          executor.runAndWait(new UiThreadExecutorImpl.SimpleUiAction() {
            @Override
            public void run() {
              try {
                FlushHandler.trackView(child);
              } catch (Exception e) {
                TouchExclusionProcessor.getLogger().logException('e',
                    "error trying to track web view for flutter", e);
              }
            }
          }, 200L);
          bounds = ViewUtils.getScreenRect(child);
        } catch (Exception e) {
          TouchExclusionProcessor.getLogger().logException('e', "error trying to track web view for flutter", e);
        }
        // Stop ends the traversal at the first WebView, whether or not tracking succeeded.
        return ViewTraverser.VisitResult.Stop;
      }
      return ViewTraverser.VisitResult.Continue;
    }
  }
}
