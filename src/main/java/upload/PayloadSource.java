package upload;

import agent.transport.ServiceRequest;

/**
 * Handles the payload of one request type.
 */
public interface PayloadSource {

    /**
     * The result tells how many leading events were sent, counted from the first.
     */
    UploadResult handle(ServiceRequest request);
}
