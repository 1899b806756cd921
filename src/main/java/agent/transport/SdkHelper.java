package agent.transport;

import app.navigation.ServiceLocator;

/**
 * Builds the uploader of a session state.
 */
public final class SdkHelper {

    private SdkHelper() {
    }

    public static Uploader createUploader(EventService.SessionState state, ServiceLocator services) {
        // Each uploader gets its own transport; the OkHttp client underneath is shared.
        return new Uploader(state, services, new BaseTransport());
    }
}
