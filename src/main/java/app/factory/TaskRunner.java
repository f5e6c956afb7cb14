/*
 * Runs a two-hop hand-off: start queues work on the executor, that work queues processItems on the
 * scheduler, and processItems sends each task from the data source to the dispatcher with argument
 * 1.
 */
package app.factory;

import tasks.Task;

import data.DataSource;

import app.async.AsyncExecutor;

import java.util.concurrent.Executor;

public class TaskRunner {
    private final Executor executor;
    private final DataSource dataSource;
    private final Dispatcher dispatcher;
    private final AsyncExecutor scheduler;

    /**
     * Package-private, so code outside the package gets instances through
     * TaskRunnerFactory.newTaskRunner.
     */
    TaskRunner(Executor executor, DataSource dataSource, Dispatcher dispatcher, AsyncExecutor scheduler) {
        this.executor = executor;
        this.dataSource = dataSource;
        this.dispatcher = dispatcher;
        this.scheduler = scheduler;
    }

    /**
     * Calls getTasks when the scheduler runs this method, not when start is called.
     */
    private Object processItems() {
        for (Task item : dataSource.getTasks()) {
            dispatcher.dispatch(item, 1);
        }
        return null;
    }

    private void scheduleProcessing() {
        TaskRunner self = this;
        scheduler.execute(() -> self.processItems());
    }

    /** Dispatches every task of the data source through the scheduler, on the executor. */
    public void start() {
        TaskRunner self = this;
        executor.execute(() -> self.scheduleProcessing());
    }
}
