/*
 * Reads and caches a service's key/value metadata, reports its process, and builds the factory
 * that reaches it.
 */
package agent.transport;

public interface MetadataStore {
    String getProcessName();

    Object getMetadata(String key);

    ServiceHandler.RequestFactory createRequestFactory();

    Object getMetadataOrDefault(String key, Object defaultValue);

    boolean isCustomProcess();

    void putMetadata(String key, Object value);

}
