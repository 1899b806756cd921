package plugin;

import android.graphics.Rect;

/**
 * A view built from a plugin's element tree (e.g. a Flutter element), standing in for the
 * element in selectors and masking.
 */
public interface PluginView {

    int getViewType();

    String getPluginViewName();

    Rect getVisibleBounds();

    /**
     * ViewUtils.getIdentifier uses this in place of the view's id resource name.
     */
    String getIdentifier();
}
