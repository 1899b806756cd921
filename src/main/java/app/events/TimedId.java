/*
 * Holds a fixed id together with a timestamp that can be changed.
 */
package app.events;

/**
 * Time Stamped ID
 */
public class TimedId {

    public final String id;
    /**
     * Unlike the id, the timestamp can be updated after construction, through setTimestamp.
     */
    public long timestamp;

    public TimedId(String id, long timestamp) {
        this.id=id;
        this.timestamp=timestamp;
    }

    public String getId() {
        return this.id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp=timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
