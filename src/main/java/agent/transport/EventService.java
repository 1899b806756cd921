/*
 * Declares how callers send events or event ids to a background service and get one asynchronous
 * answer per request through ResultCallback. The answer is either a ValueReader over the reply or
 * the failure. SessionState describes the session data that travels with each request.
 */
package agent.transport;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.event.EventSource;

public interface EventService {

    /**
     * A request type number is its index here: 0 is "Event", 1 is "EventIds" and 5 is
     * "BatchEvent". ServiceHandler sizes its per-type callback slots from this length.
     */
    String[] REQUEST_NAMES = new String[]{
            "Event",
            "EventIds",
            "FetchConfiguration",
            "DatabaseStore",
            "FAILURE",
            "BatchEvent"};

    boolean hasResult(int requestType);

    void sendEvents(List<EventSource> events, ResultCallback callback);

    void sendEventIds(List<Integer> eventIds, String sessionId, ResultCallback callback);

    interface SessionState {
        String getAccountId();
        String getUserId();
        void setUserId(String userId);
        JSONObject getConfigJson();
        String getDeviceId();
        boolean isOptedOut();
        Map getTokens();
        String getSessionId();
        Map getExtras();
        String getAppVersion();
        String getPlatform();
        String getRegion();
        boolean isDebug();
    }

    // read an incoming result
    interface ValueReader {
        int getInt(String key);
        boolean getBoolean(String key);
    }

    interface ResultCallback {
        void onSuccess(ValueReader reader);
        void onError(Throwable e);
    }
}
