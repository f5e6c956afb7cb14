/*
 * Supplies a new TaskRunner on each get by asking its four providers and casting their values.
 * newTaskRunner is the static route for callers that already hold those objects.
 */
package app.factory;

import supply.Supplier;

import data.DataSource;

import app.async.AsyncExecutor;

import providers.ValueProvider;

import java.util.concurrent.Executor;

public final class TaskRunnerFactory implements Supplier {
    private final ValueProvider executorProvider;
    private final ValueProvider dataSourceProvider;
    private final ValueProvider dispatcherProvider;
    private final ValueProvider schedulerProvider;

    /**
     * Positions fix the roles: va executor, vb data source, vc dispatcher, vd scheduler.
     */
    public TaskRunnerFactory(ValueProvider va, ValueProvider vb, ValueProvider vc, ValueProvider vd) {
        executorProvider = va;
        dataSourceProvider = vb;
        dispatcherProvider = vc;
        schedulerProvider = vd;
    }

    public static TaskRunnerFactory create(ValueProvider va, ValueProvider vb, ValueProvider vc, ValueProvider vd) {
        return new TaskRunnerFactory(va, vb, vc, vd);
    }

    public static TaskRunner newTaskRunner(Executor executor, DataSource dataSource, Dispatcher dispatcher, AsyncExecutor scheduler) {
        return new TaskRunner(executor, dataSource, dispatcher, scheduler);
    }

    /**
     * A provider returning the wrong type fails with ClassCastException at this call, not at
     * construction.
     */
    @Override
    public TaskRunner get() {
        return newTaskRunner(
                (Executor) executorProvider.get(),
                (DataSource) dataSourceProvider.get(),
                (Dispatcher) dispatcherProvider.get(),
                (AsyncExecutor) schedulerProvider.get()
        );
    }
}
