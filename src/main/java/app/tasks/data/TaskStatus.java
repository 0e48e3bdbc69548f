package app.tasks.data;

/**
 * Task status values as stored in the tasks table of model.TaskDatabase.
 */
public class TaskStatus {

    /** Not started yet; also the TaskRow mode that opens the place dialog. */
    public static final int TODO = 0;
}
