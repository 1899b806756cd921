/*
 * Finishes a Flutter capture once the platform pixel copy completes. It computes the masking
 * rectangles from the request's element tree, records them on the event, paints them over the
 * bitmap and reports success or failure. Swipe events and requests without an element tree also go
 * through a FallbackCallback, which reaches finishCopy again through completeCopy with
 * notification turned on.
 */
package app.capture;

import android.view.PixelCopy;

import app.events.ActionType;

import java.util.Collection;
import java.util.Map;

class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {


    public final CaptureRequest captureRequest;

    public PixelCopyListener(CaptureRequest captureRequest) {
        this.captureRequest = captureRequest;
    }

    /**
     * Static entry point for FallbackCallback, which is a separate class and cannot call the
     * private finishCopy.
     */
    public static void completeCopy(PixelCopyListener pixelCopyListener, int result,
                                     String description, boolean notifyCallback) {
        pixelCopyListener.finishCopy(result, description, notifyCallback);
    }

    private void finishCopy(int result, String description, boolean notifyCallback) {
        final Map<String, Object> element = captureRequest.map;
        if (element != null) {
            Collection rects = ViewTreeCapture.collectRects(captureRequest.viewTreeCapture, captureRequest.record, element, captureRequest.scaleX, captureRequest.scaleY);
            captureRequest.record.addPendingItems(rects);
            // The same rectangles are queued on the event before they are painted.
            captureRequest.painter.drawRects(rects);
        }
        if (captureRequest.callback != null && notifyCallback) {
            // Success is reported only for PixelCopy.SUCCESS; any other code yields an exception
            // carrying the code's name from describeError, for example "Failed pixel copy with
            // error: ERROR_TIMEOUT".
            captureRequest.callback.onResult(null, result == PixelCopy.SUCCESS,
                    (result == PixelCopy.SUCCESS) ? null : new Exception("Failed pixel copy with error: " + description));
        }
    }

    @Override
    public void onPixelCopyFinished(int result) {
        final String description = ViewTreeCapture.describeErrorOf(captureRequest.viewTreeCapture, result);
        ViewTreeCapture.getLogger().log('d', "onPixelCopyResult %s", description);
        // Swipes skip notification here, because the fallback below reports for them.
        finishCopy(result, description, captureRequest.record.getActionType() != ActionType.Swipe);

        // Fallback: if platform view is null or it is a swipe event
        if (captureRequest.map == null || captureRequest.record.getActionType() == ActionType.Swipe) {
            ViewTreeCapture.notifyMissingEngine(captureRequest.viewTreeCapture,
                    new FallbackCallback(this, result, description), captureRequest.record);
        }
    }
}
