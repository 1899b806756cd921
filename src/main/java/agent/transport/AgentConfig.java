package agent.transport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The session state an upload needs: report and configuration URLs, app id, customer id, session
 * id and the tokens the server handed back. It travels to the upload service as agentMetadata.
 */
public class AgentConfig implements EventService.SessionState, Parcelable {

    /** The metadata keys copied into the extras, read by the uploader. */
    static final String[] EXTRA_KEYS = {"url", "applicationConfigUrl", "appid", "CUID", "cert"};

    /**
     * Reads the fields in exactly the order writeToParcel writes them: extras, session id, user
     * id, device id, opt-out flag, session tokens, additional tokens. Changing one side alone
     * misreads every later field.
     */
    public static final Creator<AgentConfig> CREATOR = new Creator<AgentConfig>() {
        @Override
        public AgentConfig createFromParcel(Parcel in) {
            AgentConfig config = new AgentConfig(toMap(in.readBundle(AgentConfig.class.getClassLoader())),
                    in.readString());
            // Overwrites the report URL the constructor put into userId, so a user id changed
            // before parcelling survives the trip.
            config.userId = in.readString();
            config.deviceId = in.readString();
            // The flag travels as an int; any non-zero value means opted out.
            config.optedOut = in.readInt() != 0;
            config.sessionTokens = toMap(in.readBundle(AgentConfig.class.getClassLoader()));
            config.additionalTokens = toMap(in.readBundle(AgentConfig.class.getClassLoader()));
            return config;
        }

        @Override
        public AgentConfig[] newArray(int size) {
            return new AgentConfig[size];
        }
    };

    private final Map<String, String> extras;
    private volatile String sessionId;
    private volatile String userId;
    private volatile String deviceId;
    private volatile boolean optedOut;
    private volatile Map<String, String> sessionTokens = Collections.emptyMap();
    private volatile Map<String, String> additionalTokens = Collections.emptyMap();

    private AgentConfig(Map<String, String> extras, String sessionId) {
        this.extras = extras;
        this.sessionId = sessionId;
        // The user id starts as the report URL. Uploader treats a user id equal to the report URL
        // as "no additional report host".
        this.userId = extras.get("url");
    }

    /**
     * Copies the report URL, configuration URL, app id, customer id and certificate from the
     * metadata; the report URL is the user id until the configuration names another host.
     */
    public static AgentConfig create(MetadataStore metadata, String sessionId) {
        // Keys missing from the metadata are left out rather than stored as null, so getAccountId
        // and getPlatform return null for them. Non-string values are stored through
        // String.valueOf.
        Map<String, String> extras = new HashMap<>();
        for (String key : EXTRA_KEYS) {
            Object value = metadata.getMetadata(key);
            if (value != null) {
                extras.put(key, String.valueOf(value));
            }
        }
        return new AgentConfig(extras, sessionId);
    }

    public void startSession(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Session tokens come from the report host; the others from the additional report host.
     */
    public void addTokens(Map tokens, boolean isSessionTokens) {
        // The map is copied, so later changes to the caller's map do not reach the stored tokens.
        // Because the whole reference is swapped, a reader of the volatile field sees either the
        // old set or the new one, never a half-filled map. A null map throws NullPointerException.
        Map<String, String> copy = new HashMap<>(tokens);
        if (isSessionTokens) {
            sessionTokens = copy;
        } else {
            additionalTokens = copy;
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Map getAdditionalTokens() {
        return additionalTokens;
    }

    @Override
    public String getAccountId() {
        return extras.get("CUID");
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** What an event row tells the server about its session. */
    @Override
    public JSONObject getConfigJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", getPlatform());
            json.put("customerId", getAccountId());
            json.put("sessionId", sessionId);
            json.put("deviceId", deviceId);
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers need no handler.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public boolean isOptedOut() {
        return optedOut;
    }

    @Override
    public Map getTokens() {
        return sessionTokens;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public Map getExtras() {
        return extras;
    }

    @Override
    public String getAppVersion() {
        return null;
    }

    @Override
    public String getPlatform() {
        return extras.get("appid");
    }

    @Override
    public String getRegion() {
        return null;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match CREATOR exactly. Every bundle written here holds only strings,
        // which is what toMap reads back.
        out.writeBundle(toBundle(extras));
        out.writeString(sessionId);
        out.writeString(userId);
        out.writeString(deviceId);
        out.writeInt(optedOut ? 1 : 0);
        out.writeBundle(toBundle(sessionTokens));
        out.writeBundle(toBundle(additionalTokens));
    }

    private static Bundle toBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    private static Map<String, String> toMap(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }
}
