package app.navigation;

/**
 * Tells whether the app is shown or in the background.
 */
public interface ViewStateSource {

    enum ViewType {
        Background, Foreground
    }

    /**
     * ViewStackManager answers from its background flag alone, so Foreground does not promise a
     * shown activity.
     */
    ViewType getViewType();
}
