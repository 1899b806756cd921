package app.events;

/**
 * The in-process bus that carries the app's view and page signals to the event pipeline.
 */
public interface AppContext {

    /**
     * Separate from EventTypes.EventType; constants with the same name are not interchangeable.
     */
    enum EventType {
        PageUnload, StartScreenName, Background, Error, ViewFocusedChanged, ActivityLoaded, Custom, Web, PayLoad
    }

    interface Listener {
        void onEvent(ViewEventInfo info);
    }

    void addListener(Listener listener);

    void dispatchEvent(EventType eventType, ViewEventInfo info);
}
