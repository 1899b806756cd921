package upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import agent.transport.ServiceRequest;
import agent.transport.Uploader;
import app.event.EventSource;

/**
 * Uploads the events of a request. Where the policy allows it, the events sent are then handed to
 * it, which removes them from the report store they were read from.
 */
public class RequestHandler implements PayloadSource {

    private final Context context;
    private final Uploader uploader;
    private final Policy policy;

    public RequestHandler(Context context, Uploader uploader, Policy policy) {
        this.context = context;
        this.uploader = uploader;
        this.policy = policy;
    }

    /** Entries that could not be read back (null) are dropped; nothing to send is a success. */
    @Override
    public UploadResult handle(ServiceRequest request) {
        // The payload without nulls; completed counts index into this filtered list, not the raw
        // payload.
        List<EventSource> events = new ArrayList<>();
        if (request.getPayload() != null) {
            for (EventSource event : request.getPayload()) {
                if (event != null) {
                    events.add(event);
                }
            }
        }
        // A null or empty payload never reaches the uploader.
        if (events.isEmpty()) {
            return new UploadResult(true);
        }
        UploadResult result = uploader.upload(events);
        if (policy.isAllowed() && result.getCompletedEvents() > 0) {
            // Only the leading sent events go to the policy, copied off the list; e.g. 3 of 5 sent
            // passes events 0 to 2.
            policy.process(new ArrayList<>(events.subList(0, result.getCompletedEvents())));
        }
        return result;
    }

    public interface Policy {
        boolean isAllowed();

        void process(Iterable fromStore);
    }
}
