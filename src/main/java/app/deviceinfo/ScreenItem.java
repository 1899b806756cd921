package app.deviceinfo;

/**
 * A screen part (such as a fragment) shown inside the top activity.
 */
public interface ScreenItem {

    String getName();
}
