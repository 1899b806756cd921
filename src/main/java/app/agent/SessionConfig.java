/*
 * Config subscriber that records the customer id and the integration list from each applied
 * Config, and combines them with the session state and the session id to build request parameters.
 * buildParams returns a map only when isReady passes, and applyConfig signals session
 * initialization to the callback whenever the integration list is non-empty.
 */
package app.agent;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import agent.SessionCallback;
import agent.transport.EventService;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.device.DomInfoProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionConfig implements ConfigSubscriber {

    public final SessionCallback sessionCallback;
    public final EventService.SessionState metadata;
    public final DomInfoProvider session;

    /**
     * Both fields stay null until applyConfig first runs, so buildParams for type 0 returns null
     * before then.
     */
    public String customerId;
    public Collection integrations;

    public SessionConfig(SessionCallback sessionCallback, EventService.SessionState metadata, DomInfoProvider session) {
        this.sessionCallback = sessionCallback;
        this.metadata = metadata;
        this.session = session;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Compares ids case-insensitively and returns the domain of the first matching entry; each
     * entry must be a Map, and null comes back when nothing matches or no integrations are set.
     */
    @Nullable
    public String getIntegrationDomain(String integration) {
        String domain = null;
        if (integrations != null && !integrations.isEmpty()) {
            for (Object integrationObj : integrations) {
                Map cfg = (Map) integrationObj;

                String id = (String) cfg.get("id");
                if (id != null && id.equalsIgnoreCase(integration)) {
                    domain = (String) cfg.get("domain");
                    return domain;
                }
            }
        }

        return domain;
    }

    @Nullable
    public Map buildParams(int requestType) {
        if (!isReady(requestType)) {
            return null;
        }

        final Map<String, String> out = new HashMap<>();
        out.put("appId", metadata.getPlatform());
        out.put("reportUrl", metadata.getUserId());
        out.put("sessionId", session.getSessionId());

        if (requestType == 0) {
            out.put("customerId", getCustomerId());
        }

        return out;
    }

    /**
     * Example: with platform, user id and session id all non-empty, type 1 is ready without a
     * customer id, while type 0 also needs a non-empty customerId.
     */
    public boolean isReady(int requestType) {
        boolean ready = !TextUtils.isEmpty(metadata.getPlatform()) && !TextUtils.isEmpty(metadata.getUserId()) && !TextUtils.isEmpty(session.getSessionId());
        ready = ready && (requestType != 0 || !TextUtils.isEmpty(this.getCustomerId()));
        return ready;
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        customerId = (String) config.getValue("customerId");
        // A missing key yields an empty list rather than null, so the isEmpty check below can run
        // safely on a fresh config.
        integrations = config.getOrDefault("integrations", Collections.emptyList() );
        if (!integrations.isEmpty()) {
            sessionCallback.onSessionInitialized();
        }
    }
}
