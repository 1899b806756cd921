package app.capture;

import java.util.Map;

/**
 * Completes a pending pixel copy once the engine lookup returns, whatever that lookup's own
 * outcome was.
 */
class FallbackCallback extends ViewTreeCapture.FlutterCallback {
    public final PixelCopyListener pixelCopyListener;
    public final int result;
    public final String description;

    public FallbackCallback(PixelCopyListener pixelCopyListener, int result, String description) {
        this.pixelCopyListener = pixelCopyListener;
        this.result = result;
        this.description = description;
    }

    @Override
    public void onResult(Map<String, Object> result, boolean success, Exception error) {
        // Fallback: if platform view is null or it is a swipe event
        // Complete the pixel copy and notify the callback
        PixelCopyListener.completeCopy(pixelCopyListener, this.result, description, true);
    }
}
