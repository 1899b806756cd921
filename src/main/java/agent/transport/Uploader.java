package agent.transport;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.event.Event;
import app.event.EventSource;
import app.navigation.ServiceLocator;
import http.HttpMethod;
import http.HttpRequest;
import http.HttpResponse;
import logging.Logger;
import logging.LoggerFactory;
import network.HttpClient;
import upload.UploadResult;

/**
 * Talks to the collection server for one session state: posts events to the report URL (and to
 * the additional report host when the configuration names one) and fetches the configuration.
 * The session tokens go out as request headers; the headers a host answers with whose names
 * start with "_" are its new tokens, handed to the token sink (service 15).
 */
public class Uploader {
    private static final Logger LOG = LoggerFactory.getLogger(Uploader.class);

    private final EventService.SessionState state;
    private final ServiceLocator services;
    private final BaseTransport transport;

    public Uploader(EventService.SessionState state, ServiceLocator services, BaseTransport transport) {
        this.state = state;
        this.services = services;
        this.transport = transport;
    }

    /**
     * Posts the events one by one, in order, and stops at the first the report host does not
     * accept: the result counts the leading events sent, so the rest can be sent again.
     */
    public UploadResult upload(List<EventSource> events) {
        String reportUrl = (String) state.getExtras().get("url");
        // The user id names the additional report host. AgentConfig starts it at the report URL,
        // and that value means there is no second host.
        String additionalUrl = state.getUserId();
        if (TextUtils.equals(reportUrl, additionalUrl)) {
            additionalUrl = null;
        }
        long start = SystemClock.elapsedRealtime();
        Map<String, String> tokens = new HashMap<>();
        Map<String, String> additionalTokens = new HashMap<>();
        int completed = 0;
        int size = 0;
        String message = null;
        for (EventSource event : events) {
            // Every source must be an Event; any other type throws ClassCastException.
            byte[] body = toJson((Event) event).getBytes(StandardCharsets.UTF_8);
            try {
                HttpResponse response = post(reportUrl, state.getTokens(), body);
                if (!response.isSuccessful()) {
                    message = response.getCode() + " " + response.getMessage();
                    // Stops at the first rejected event, so events after it are not sent.
                    // completed counts only the leading events that were accepted.
                    break;
                }
                // Tokens from later answers overwrite earlier ones with the same name. All of them
                // are stored once, after the loop.
                tokens.putAll(tokensOf(response));
            } catch (IOException e) {
                message = e.getMessage();
                break;
            }
            // The additional host receives only events the report host accepted. Its failures
            // neither stop the loop nor change the result.
            if (additionalUrl != null) {
                additionalTokens.putAll(postToAdditionalHost(additionalUrl, body));
            }
            completed++;
            // size counts body bytes sent. For bodies of 100, 200 and 50 bytes with the second
            // rejected, the result is completed 1, size 100, success false.
            size += body.length;
        }
        HttpClient tokenSink = (HttpClient) services.getService(15);
        if (!tokens.isEmpty()) {
            tokenSink.storeTokens(tokens, true);
        }
        if (!additionalTokens.isEmpty()) {
            tokenSink.storeTokens(additionalTokens, false);
        }
        // elapsedRealtime is monotonic, so a wall-clock change does not distort the duration.
        int duration = (int) (SystemClock.elapsedRealtime() - start);
        // An empty list gives success with 0 completed. A missing report URL with any events fails
        // on the first one with "No report URL".
        return new UploadResult(message == null, completed, duration, size, message);
    }

    /**
     * GETs the configuration URL; the caller reads the answer. Tokens in the answer go to the
     * token sink.
     */
    public HttpResponse fetchConfiguration() throws IOException {
        String url = (String) state.getExtras().get("applicationConfigUrl");
        if (url == null) {
            // Reported as an IOException, which ConfigFetcher passes on as "not fetched" with this
            // message.
            throw new IOException("No configuration URL");
        }
        HttpResponse response = transport.execute(new HttpRequest(HttpMethod.GET, url, state.getTokens(), null));
        Map<String, String> tokens = tokensOf(response);
        // Tokens are stored even when the answer is not 2xx.
        if (!tokens.isEmpty()) {
            ((HttpClient) services.getService(15)).storeTokens(tokens, true);
        }
        return response;
    }

    private HttpResponse post(String url, Map tokens, byte[] body) throws IOException {
        if (url == null) {
            throw new IOException("No report URL");
        }
        return transport.execute(new HttpRequest(HttpMethod.POST, url, tokens, body));
    }

    /** The additional host's answer does not decide the result; a failure there is logged. */
    private Map<String, String> postToAdditionalHost(String url, byte[] body) {
        AgentConfig config = state instanceof AgentConfig ? (AgentConfig) state : null;
        try {
            // When the state is not an AgentConfig, no token headers are sent; BaseTransport
            // accepts a null header map.
            HttpResponse response = post(url, config == null ? null : config.getAdditionalTokens(), body);
            if (response.isSuccessful()) {
                return tokensOf(response);
            }
            LOG.log('w', "additional report host answered %s", response.getCode());
        } catch (IOException e) {
            LOG.log('w', "additional report host failed: %s", e.getMessage());
        }
        return new HashMap<>();
    }

    private static Map<String, String> tokensOf(HttpResponse response) {
        Map<String, String> tokens = new HashMap<>();
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            // Only headers whose name starts with "_" are tokens; all other headers are ignored.
            if (header.getKey().startsWith("_")) {
                tokens.put(header.getKey(), header.getValue());
            }
        }
        return tokens;
    }

    /** The fields of a report row; metadata and snapshot are base64 when they are bytes. */
    static String toJson(Event event) {
        JSONObject json = new JSONObject();
        try {
            json.put("session", event.getSessionId());
            json.put("counter", event.getEventNumber());
            // -1 marks an event without a type.
            json.put("event", event.getEventType() == null ? -1 : event.getEventType().getCode());
            json.put("storage", event.getStorageKey());
            json.put("encrypted", event.isEncrypted());
            if (event.isEncrypted() || event.getDesc() == null) {
                byte[] metadata = event.getMetadataPayload();
                // org.json drops a key whose value is null, so a row with no metadata bytes has no
                // metadata field at all.
                json.put("metadata", metadata == null ? null : Base64.encodeToString(metadata, Base64.NO_WRAP));
            } else {
                json.put("metadata", event.getDesc());
            }
            if (event.getVisualPayload() != null) {
                // Only the first getSize bytes of the payload buffer are encoded. NO_WRAP keeps
                // line breaks out of the JSON string.
                json.put("snapshot", Base64.encodeToString(event.getVisualPayload().getPayload(), 0,
                        event.getVisualPayload().getSize(), Base64.NO_WRAP));
            }
            json.put("num_events_in_batch", event.getBatchCount());
            json.put("correlation_uuid", event.getCorrelationId());
            json.put("group_key", event.getEncryption());
            json.put("integration_id", event.getIntegrationId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
