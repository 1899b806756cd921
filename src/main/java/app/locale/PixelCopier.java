/*
 * Forwards to PixelCopy.request, which copies a SurfaceView's pixels into the bitmap and notifies
 * the listener on the handler.
 */
package app.locale;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

public class PixelCopier {
    public void copyPixels(SurfaceView surfaceView, Bitmap bitmap, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        android.view.PixelCopy.request(surfaceView, bitmap, listener, handler);
    }
}
