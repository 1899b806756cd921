package agent.transport;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests inside the app's process, without a service: one background thread hands each
 * request's data map to this factory's service handler, created on first use.
 */
public class ServiceInitializer implements ServiceHandler.RequestFactory {

    /**
     * One thread serves every instance, so requests run one at a time in the order they were sent.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private app.agent.ServiceHandler handler;

    @Override
    public ServiceHandler.RequestBuilder createRequest(Context context) {
        return new MapRequestBuilder();
    }

    @Override
    public void sendRequest(final Context context, ServiceHandler.RequestBuilder requestBuilder) {
        // The builder must come from this factory's createRequest; any other builder's result
        // fails this cast.
        final Map<String, Object> request = (Map<String, Object>) requestBuilder.getResult();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                handlerFor(context).handleRequest(request);
            }
        });
    }

    /**
     * Synchronized so the handler is created and initialised only once. It keeps the application
     * context, not the caller's, so no activity is held alive.
     */
    private synchronized app.agent.ServiceHandler handlerFor(Context context) {
        if (handler == null) {
            handler = new app.agent.ServiceHandler(context.getApplicationContext());
            handler.init();
        }
        return handler;
    }

    /**
     * Puts every value into a data map.
     */
    public static class MapRequestBuilder implements ServiceHandler.RequestBuilder {

        private final Map<String, Object> map = new HashMap<>();

        @Override
        public void putInt(String key, int value) {
            map.put(key, value);
        }

        @Override
        public void putParcelableList(String key, ArrayList parcelables) {
            map.put(key, parcelables);
        }

        @Override
        public void putIntegerList(String key, ArrayList integers) {
            map.put(key, integers);
        }

        @Override
        public void putString(String key, String value) {
            map.put(key, value);
        }

        @Override
        public Map<String, Object> getResult() {
            return map;
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            map.put(key, value);
        }
    }
}
