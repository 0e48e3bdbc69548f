package app.tasks.list;

/**
 * Interface of a task item in tasks list.
 */
public interface TaskItem {
}
