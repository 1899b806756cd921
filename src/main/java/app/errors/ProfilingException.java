package app.errors;

/** A task could not be scheduled: its previous run is still going, or its limit is reached. */
public class ProfilingException extends RuntimeException {

    public ProfilingException(Object task) {
        // The message relies on the task's toString() to tell tasks apart.
        super("Task " + task + " could not be scheduled");
    }
}
