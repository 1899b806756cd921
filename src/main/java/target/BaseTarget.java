/*
 * Base image-load target with a fixed size: getSize reports the width and height given at
 * construction at once, and the ImageRequest set on it is stored. The lifecycle, failure and
 * placeholder callbacks here do nothing. removeCallback ignores its argument because no callback
 * is kept. onLoadCleared and onResourceReady are left to subclasses.
 */
package target;

import android.graphics.drawable.Drawable;

import request.ImageRequest;
import com.bumptech.glide.util.Util;

public abstract class BaseTarget implements Target {
    private final int overrideHeight;
    private final int overrideWidth;
    private ImageRequest request;

    public BaseTarget() {
        // Passes Integer.MIN_VALUE for both dimensions through the same validation as the other
        // constructor.
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public BaseTarget(int width, int height) {
        // The check runs before any field is set, so no object is built with a pair that
        // Util.isValidDimensions refuses.
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width + " and height: " + height);
        }
        this.overrideWidth = width;
        this.overrideHeight = height;
    }

    @Override
    public final ImageRequest getRequest() {
        return this.request;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public final void removeCallback(SizeReadyCallback sizeReadyCallback) {
    }

    @Override
    public final void setRequest(ImageRequest request) {
        this.request = request;
    }

    @Override
    public final void getSize(SizeReadyCallback sizeReadyCallback) {
        // Calls back directly on the caller's thread with the stored width and height.
        sizeReadyCallback.onSizeReady(this.overrideWidth, this.overrideHeight);
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
    }

    @Override
    public void onLoadPlaceholder(Drawable drawable) {
    }
}
