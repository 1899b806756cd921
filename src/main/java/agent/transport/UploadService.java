package agent.transport;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The service that runs upload requests, one at a time on its worker thread. Each request is the
 * intent's extras, handed to the service handler as its data map.
 */
public class UploadService extends IntentService {

    private app.agent.ServiceHandler handler;

    public UploadService() {
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is built and initialised once per service instance, before any intent is
        // handled.
        handler = new app.agent.ServiceHandler(this);
        handler.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may deliver a null intent, and then there is no request to run.
        if (intent == null) {
            return;
        }
        Map<String, Object> request = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Every extra is copied untyped; the handler reads the keys it expects.
                request.put(key, extras.get(key));
            }
        }
        handler.handleRequest(request);
    }
}
