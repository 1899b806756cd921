package app.event;

/**
 * Starts the event pipeline; {@link EventType} names the moment a processor chain runs for.
 */
public interface EventTypes {

    void start();

    /**
     * Separate from AppContext.EventType, which names bus signals, not processor chains.
     */
    enum EventType {
        Activity, AppBackground, Crash, Custom, Debug, Dialog, Fragment, Key, PageUnload, PayLoad,
        StartScreenName, Tilt, Touch, View, Web
    }
}
