package app.event;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.EventKind;

import org.json.JSONException;

/**
 * Carries an event to the upload service in another process.
 */
public class ParcelableEvent implements Parcelable {

    public static final Creator<ParcelableEvent> CREATOR = new Creator<ParcelableEvent>() {
        @Override
        public ParcelableEvent createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them. Adding or moving a
            // field needs the same change on both sides.
            String sessionId = in.readString();
            // A negative code stands for a missing event kind, which is written as -1.
            int code = in.readInt();
            byte[] metadata = in.createByteArray();
            // The array holds only the valid snapshot bytes, so its length becomes the payload
            // size.
            byte[] snapshot = in.createByteArray();
            int eventNumber = in.readInt();
            String storageKey = in.readString();
            String correlationId = in.readString();
            String encryption = in.readString();
            int batchCount = in.readInt();
            String integrationId = in.readString();
            // The flag travels as an int: any nonzero value reads as true.
            boolean encrypted = in.readInt() != 0;
            int[] sendStates = in.createIntArray();
            try {
                return new ParcelableEvent(new EventImpl(sessionId, code < 0 ? null : EventKind.fromCode(code),
                        metadata, snapshot == null ? null : new VisualPayload(snapshot, snapshot.length),
                        eventNumber, storageKey, correlationId, encryption, batchCount, integrationId,
                        encrypted, sendStates));
            } catch (JSONException e) {
                // Rethrown unchecked because createFromParcel cannot declare JSONException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ParcelableEvent[] newArray(int size) {
            return new ParcelableEvent[size];
        }
    };

    private final EventImpl event;

    public ParcelableEvent(EventImpl event) {
        this.event = event;
    }

    public EventSource getEvent() {
        return event;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(event.getSessionId());
        out.writeInt(event.getEventType() == null ? -1 : event.getEventType().getCode());
        out.writeByteArray(event.getMetadataPayload());
        VisualPayload snapshot = event.getVisualPayload();
        if (snapshot == null) {
            out.writeByteArray(null);
        } else {
            // Only the first getSize() bytes go into the parcel, not the whole buffer.
            out.writeByteArray(snapshot.getPayload(), 0, snapshot.getSize());
        }
        out.writeInt(event.getEventNumber());
        out.writeString(event.getStorageKey());
        out.writeString(event.getCorrelationId());
        out.writeString(event.getEncryption());
        out.writeInt(event.getBatchCount());
        out.writeString(event.getIntegrationId());
        out.writeInt(event.isEncrypted() ? 1 : 0);
        out.writeIntArray(event.getSendStates());
    }
}
