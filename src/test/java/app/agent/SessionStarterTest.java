package app.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import agent.transport.ServiceMetadataStore;
import app.exceptions.AgentException;
import app.locale.ConfigPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStarterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh session from the application context and starts it with the given service
     * metadata; an excluded session surfaces as an AgentException.
     */
    private void start(Map metadata) throws AgentException {
        SessionInfo info = new SessionInfo(app, SessionInfo.create(app, null));
        new SessionStarter(app, info, new ServiceMetadataStore(app, info.getInfo(), metadata)).start();
    }

    private void assertExcluded(Map metadata) {
        try {
            start(metadata);
            fail("session should be excluded");
        } catch (AgentException e) {
            // Exclusion must fail with error code 8 specifically, not with just any
            // AgentException.
            assertEquals(8, e.getErrorCode());
        }
    }

    @Test
    public void optedOutOrSampledOutSessionsAreExcluded() throws Exception {
        Map all = new HashMap();
        all.put("monitorSessionRatio", 100);
        // Both ratios at 100 keep every session; the key "deviceMonitorSessionRation" is spelled
        // as the starter reads it.
        all.put("deviceMonitorSessionRation", 100);
        start(all);

        Map none = new HashMap();
        none.put("monitorSessionRatio", 0);
        assertExcluded(none);
        Map noDevice = new HashMap();
        noDevice.put("deviceMonitorSessionRation", 0);
        assertExcluded(noDevice);

        // The opt-out flag persists in preferences, so it is cleared again before the last start,
        // which must succeed.
        new ConfigPreferences(app).putBoolean("optOut", true);
        assertExcluded(new HashMap());
        new ConfigPreferences(app).putBoolean("optOut", false);
        start(new HashMap());
    }
}
