/*
 * Interface for objects that expose an identifier and take a sequence number and a UUID.
 */
package app.deviceinfo;

import java.util.UUID;

public interface IdHolder {
    String getIdentifier();

    void setSequence(int sequence);

    void setUuid(UUID uuid);
}
