package agent.transport;

import android.content.Context;
import android.content.Intent;

/**
 * Carries requests as started-service intents to a service class the metadata names.
 */
public class IntentServiceLauncher extends IntentRequestFactory {

    private final Class serviceClass;

    public IntentServiceLauncher(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public ServiceHandler.RequestBuilder createRequest(Context context) {
        // Each request gets a new explicit intent aimed at the configured service class.
        return new IntentRequestBuilder(new Intent(context, serviceClass));
    }
}
