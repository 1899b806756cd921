/*
 * Serializes one captured HTTP exchange into JSON: url, method, status, duration and source
 * library, plus response and request parts that buildBody builds the same way.
 */
package app.deviceinfo;

import android.util.Base64;

import app.locale.JsonUtils;
import app.payload.HttpEvent;
import app.payload.HttpMessage;
import app.serialization.JsonSerializable;

import org.json.JSONObject;

public class NetworkRequest implements JsonSerializable {
    public final JSONObject json;

    /**
     * maxPayloadSize is only written as "truncatedAfter" when a body reports truncation, and the request part
     * is left out when absent.
     */
    public NetworkRequest(HttpEvent httpEvent, int maxPayloadSize) {
        json = new JSONObject();
        JsonUtils.putSafely(json, "url", httpEvent.getUrl());
        JsonUtils.putSafely(json, "method", httpEvent.getMethod());
        JsonUtils.putSafely(json, "statusCode", httpEvent.getStatusCode());
        JsonUtils.putSafely(json, "duration", httpEvent.getDuration());
        JsonUtils.putSafely(json, "source", httpEvent.getLibrary());
        // The response part is always built, so getResponse must not return null; only the request
        // is checked.
        JsonUtils.putSafely(json, "response", buildBody(httpEvent.getResponse(), maxPayloadSize));
        if (httpEvent.getRequest() != null) {
            JsonUtils.putSafely(json, "request", buildBody(httpEvent.getRequest(), maxPayloadSize));
        }

    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    /**
     * Headers and body are each written only when present; the body is Base64 without line breaks,
     * next to its reported size. A positive limit is written under debug.
     */
    public final JSONObject buildBody(HttpMessage httpMessage, int maxPayloadSize) {
        JSONObject obj = new JSONObject();
        if (httpMessage.getHeaders() != null) {
            JsonUtils.putSafely(obj, "headers", new JSONObject(httpMessage.getHeaders()));
        }

        if (httpMessage.getBody() != null) {
            JsonUtils.putSafely(obj, "payload", Base64.encodeToString(httpMessage.getBody(), Base64.NO_WRAP));
            JsonUtils.putSafely(obj, "payloadSize", httpMessage.getSize());
        }

        if (httpMessage.getLimit() > 0) {
            JsonUtils.putSafely(obj, "debug", httpMessage.getLimit());
        }

        if (httpMessage.isTruncated()) {
            JsonUtils.putSafely(obj, "truncatedAfter", maxPayloadSize);
        }

        return obj;
    }
}
