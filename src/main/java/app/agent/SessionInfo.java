package app.agent;

import android.app.Application;

import agent.transport.UploadService;

/**
 * Names the service the agent hands its requests to; its manifest meta-data back every metadata
 * key the settings leave unset.
 */
public class SessionInfo {
    public final Application application;
    public final Class serviceClass;

    public SessionInfo(Application application, Class serviceClass) {
        this.application = application;
        this.serviceClass = serviceClass;
    }

    /**
     * The settings' error-handler slot is never filled, so the agent always talks to its own
     * upload service.
     */
    public static Class create(Application application, Object errorHandler) {
        return UploadService.class;
    }

    /**
     * Returns the service class given at construction, not create's result; SessionStarter logs it
     * when a session may start.
     */
    public Class getInfo() {
        return serviceClass;
    }
}
