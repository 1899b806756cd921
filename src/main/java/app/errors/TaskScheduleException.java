package app.errors;

/** A task could not be scheduled: its previous run is still going, or its limit is reached. */
public class TaskScheduleException extends RuntimeException {

    public TaskScheduleException(Object task) {
        super("Task " + task + " could not be scheduled");
    }
}
