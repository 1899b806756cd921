package reporting;

import app.events.AppContext;
import app.events.ViewEventInfo;

import java.util.Map;

/**
 * A custom event the app reports by name, with its attributes; sent over the app's event bus.
 */
public class CustomEvent {

    private final String name;
    private final AppContext bus;
    private final Map attributes;

    public CustomEvent(String name, AppContext bus, Map attributes) {
        this.name = name;
        this.bus = bus;
        this.attributes = attributes;
    }

    public void send() {
        ViewEventInfo info = new ViewEventInfo("Custom");
        info.putProperty("name", name);
        // Without attributes the key is left out instead of being sent as null.
        if (attributes != null) {
            info.putProperty("attributes", attributes);
        }
        // Each call builds a new info and dispatches it, so sending twice reports the event twice.
        bus.dispatchEvent(AppContext.EventType.Custom, info);
    }
}
