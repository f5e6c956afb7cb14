/*
 * Contract for running a Task, whose run returns an Object, through execute.
 */
package app.async;

public interface AsyncExecutor {
    interface Task {
        Object run();
    }

    Object execute(Task task);
}
