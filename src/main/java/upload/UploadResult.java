package upload;

/**
 * What one upload request achieved: whether it succeeded, how many leading events went out, how
 * long it took and how many bytes it sent.
 */
public class UploadResult {

    /**
     * One shared instance; a mark set on it through markSecurityBreach is seen by every holder.
     */
    public static final UploadResult FAILURE = new UploadResult(false);

    private final boolean success;
    private final int completedEvents;
    private final int duration;
    private final int size;
    private final String message;
    /**
     * The only field that is not final; it is set by markSecurityBreach and never cleared.
     */
    private boolean securityBreach;

    public UploadResult(boolean success) {
        // Zero events completed, no duration, size or message; even a success made here reports
        // none sent.
        this(success, 0, 0, 0, null);
    }

    public UploadResult(boolean success, int completedEvents, int duration, int size, String message) {
        this.success = success;
        this.completedEvents = completedEvents;
        this.duration = duration;
        this.size = size;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void markSecurityBreach() {
        securityBreach = true;
    }

    public boolean isSecurityBreach() {
        return securityBreach;
    }

    /** The number of leading events sent; a failed batch is sent again from this index. */
    public int getCompletedEvents() {
        return completedEvents;
    }

    /** Milliseconds. */
    public int getDuration() {
        return duration;
    }

    /** Bytes sent. */
    public int getSize() {
        return size;
    }

    /** Data the server answers with beside the tokens; the uploads here carry none. */
    public String getCustomData() {
        return null;
    }

    public String getMessage() {
        return message;
    }
}
