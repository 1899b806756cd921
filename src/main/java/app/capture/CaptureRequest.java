/*
 * Carries everything one Flutter surface capture needs and, once handed a bitmap through apply,
 * starts the asynchronous pixel copy of the surface into that bitmap. ViewTreeCapture.captureView
 * builds it and passes it to the painter's runOnCanvas. The PixelCopyListener it creates reads
 * these fields back when the copy finishes, to draw the masks and notify the callback.
 */
package app.capture;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.SurfaceView;

import app.event.EventRecord;
import app.locale.ResultCallback;
import app.locale.Transformer;

import java.util.Map;

class CaptureRequest implements Transformer {
    public final ViewTreeCapture viewTreeCapture;
    public final SurfaceView view;
    public final EventRecord record;
    /**
     * Element tree of the Flutter screen; when it is null the listener skips the masking
     * rectangles and takes the fallback path.
     */
    public final Map<String, Object> map;
    /**
     * Converts element coordinates to bitmap pixels; captureView computes it as painter size over
     * surface size, times density.
     */
    public final float scaleX;
    public final float scaleY;
    public final PainterFactory.Painter painter;
    public final ResultCallback callback;

    public CaptureRequest(ViewTreeCapture viewTreeCapture, SurfaceView view, EventRecord record, Map<String, Object> map, float scaleX, float scaleY, PainterFactory.Painter painter, ResultCallback callback) {
        this.viewTreeCapture = viewTreeCapture;
        this.view = view;
        this.record = record;
        this.map = map;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.painter = painter;
        this.callback = callback;
    }

    /**
     * PixelCopy exists only from API 24, so older devices fail the callback instead, and with a
     * null callback nothing is reported. The method returns null on every path to satisfy the Void
     * result.
     */
    public Void onBitmapReady(Bitmap bmp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The handler is the main-looper one that captureView creates before building this
            // request, so the copy-finished callback is posted to the main thread.
            ViewTreeCapture.getMessenger(viewTreeCapture).copyPixels(view, bmp, new PixelCopyListener(this), ViewTreeCapture.getHandler(viewTreeCapture));
        } else if (callback != null) {
            callback.onResult(null, false, new Exception("Flutter supported from api version N (api level 24) and on."));
        }
        return null;
    }

    @Override
    public Object apply(Object o) {
        // The cast throws ClassCastException if anything other than a Bitmap is passed in.
        return onBitmapReady((Bitmap) o);
    }
}
