package resources;

import org.example.shelterapp.R;

/**
 * Not final, so a new value is seen by every later reader.
 */
public abstract class Layouts {

    /**
     * The host's content view, set by MainActivity.addDefaultSplashLayout.
     */
    public static int contentLayout = R.layout.content_layout;
}
