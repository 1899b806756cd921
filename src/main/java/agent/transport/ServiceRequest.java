package agent.transport;

import java.util.List;

import app.event.EventSource;

/**
 * A service request: its type and an optional list of events.
 */
public class ServiceRequest {
    /**
     * Indexes REQUEST_NAMES.
     */
    public final int requestType;
    public final List<EventSource> payload;

    // events of a batch request, handed over without parceling
    public static List<EventSource> pendingEvents;

    public ServiceRequest(int requestType) {
        this(requestType, null);
    }
    public ServiceRequest(int requestType, List<EventSource> payload) {
        this.requestType = requestType;
        this.payload = payload;
    }

    public List<EventSource> getPayload() {
        return payload;
    }

    public int getRequestType() {
        return requestType;
    }
}
