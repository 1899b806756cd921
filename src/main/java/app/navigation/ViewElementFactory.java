package app.navigation;

import app.config.AppSettings;

/**
 * Holds what the window elements are made from: the app's settings, its services, and the build
 * information the host gives. COMPOSE_VIEW and FLUTTER_VIEW name the view classes that
 * {@link AppSettings} matches a view against.
 */
public class ViewElementFactory {

    /**
     * Given as strings, so matching these views needs no Compose or Flutter dependency.
     */
    public static final String COMPOSE_VIEW = "androidx.compose.ui.platform.AndroidComposeView";
    public static final String FLUTTER_VIEW = "io.flutter.embedding.android.FlutterView";

    /**
     * Static and shared by every factory; each is null until it is set.
     */
    public static String buildId;
    public static String buildVersion;
    public static String buildType;
    public static String buildNumber;
    public static String buildEnv;
    public static String buildChannel;

    public final AppSettings settings;
    public final ServiceLocator serviceLocator;

    public ViewElementFactory(AppSettings settings, ServiceLocator serviceLocator) {
        this.settings = settings;
        this.serviceLocator = serviceLocator;
    }
}
