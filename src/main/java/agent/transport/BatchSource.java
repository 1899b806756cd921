package agent.transport;

import upload.Batch;
import upload.UploadResult;

/**
 * Runs service requests through the handler of their type.
 */
public interface BatchSource {

    /**
     * The result comes from the handler that matches the request's type.
     */
    UploadResult dispatch(ServiceRequest request);

    /** The handler of that type when it is a Batch, else null. */
    Batch getBatch(int batchType);
}
