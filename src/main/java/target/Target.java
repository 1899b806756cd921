/*
 * Contract for an object that receives image loads: it reports its size through SizeReadyCallback
 * and holds its ImageRequest. It gets placeholder, failure, clear and resource-ready
 * notifications, and it inherits LifecycleHooks.
 */
package target;

import android.graphics.drawable.Drawable;

import lifecycle.LifecycleHooks;
import request.ImageRequest;
import transition.ResourceTransition;

public interface Target extends LifecycleHooks {
    ImageRequest getRequest();

    void getSize(SizeReadyCallback sizeReadyCallback);

    void onLoadCleared(Drawable drawable);

    void onLoadFailed(Drawable drawable);

    void onLoadPlaceholder(Drawable drawable);

    void onResourceReady(Object resource, ResourceTransition transition);

    void removeCallback(SizeReadyCallback sizeReadyCallback);

    void setRequest(ImageRequest request);
}
