/*
 * Maps integer request types to payload handlers and routes each ServiceRequest to the handler
 * registered for its type. create builds the standard set of handlers. Types 0 and 5 share one
 * HandlerContext that reports not allowed, and type 1 gets its own context that reports allowed.
 * Every context deletes processed events through a newly created report store.
 */
package agent.transport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import logging.LoggerFactory;
import app.reports.ReportStoreFactory;
import upload.Batch;
import upload.PayloadSource;
import upload.RequestHandler;
import upload.UploadResult;

public class HandlerRegistry implements BatchSource {
    public static final Logger LOG = LoggerFactory.getLogger(HandlerRegistry.class);
    public final Map handlers;

    public HandlerRegistry(Map handlers) {
        this.handlers = handlers;
    }


    @Override
    public UploadResult dispatch(ServiceRequest request) {
        // create stores Integer keys in the raw map, and the int request type autoboxes to an
        // equal Integer, so the lookup matches.
        PayloadSource handler = (PayloadSource) handlers.get(request.getRequestType());
        if (handler != null) {
            return handler.handle(request);
        } else {
            LOG.log('w', "No handler for request handler %s", request.getRequestType());
            // Unregistered types, such as 2, 3 or 4 under create, end here with a failed result
            // rather than an exception.
            return new UploadResult(false);
        }
    }

    @Override
    public Batch getBatch(int batchType) {
        PayloadSource handler = getHandler(batchType);
        // Null both when no handler is registered for the type and when the registered handler
        // does not also implement Batch.
        return handler instanceof Batch ? (Batch) handler : null;
    }

    public PayloadSource getHandler(final int requestType) {
        return (PayloadSource) handlers.get(requestType);
    }

    public static HandlerRegistry create(Context context, Uploader client) {
        RequestHandler eventsHandler, batchEventsHandler, eventIdsHandler;

        Map handlers = new HashMap<>();
        LOG.log('d', "populate request handlers map");
        HandlerContext handlerContext = new HandlerContext(context, false);
        eventsHandler = new RequestHandler(context, client, handlerContext);
        batchEventsHandler = new RequestHandler(context, client, handlerContext);
        eventIdsHandler = new RequestHandler(context, client, new HandlerContext(context, true));

        handlers.put(0, eventsHandler);
        handlers.put(5, batchEventsHandler);
        handlers.put(1, eventIdsHandler);
        return new HandlerRegistry(handlers);
    }

    public static class HandlerContext implements RequestHandler.Policy {

        public final boolean allowed;
        public final Context context;

        public HandlerContext(Context context, boolean allowed) {
            this.context = context;
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public void process(Iterable fromStore) {
            // A new store is created on every call rather than kept between calls.
            new ReportStoreFactory(context).createStore().deleteEvents(fromStore);
        }
    }
}
