package web;

/**
 * A web element's description as a hybrid (WebView) event reports it: name, type, value, visual
 * name, hint and title.
 */
public class EventMetadata {

    private final String name;
    private final String type;
    private final String value;
    private final String visualName;
    private final String hint;
    private final String title;

    /**
     * Every value is stored exactly as given, null included. Nothing here checks, trims or
     * defaults a field, so the getters return what the caller passed.
     */
    public EventMetadata(String name, String type, String value, String visualName, String hint, String title) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.visualName = visualName;
        this.hint = hint;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getVisualName() {
        return visualName;
    }

    public String getHint() {
        return hint;
    }

    public String getTitle() {
        return title;
    }
}
