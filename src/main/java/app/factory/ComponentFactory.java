/*
 * Supplies a newly built LocationServiceChecker on every get, drawing each of its nine
 * dependencies from a separate ValueProvider. The constructor and create store the providers by
 * position. get pulls and casts them in that same order and hands them to the static
 * createComponent, which callers can also use directly with values they already hold.
 */
package app.factory;

import config.AppConfig;

import supply.Supplier;

import data.DataSource;
import data.RetryPolicy;

import app.async.AsyncExecutor;

import events.EventSink;

import providers.ValueProvider;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ComponentFactory implements Supplier {
    private final ValueProvider contextProvider;
    private final ValueProvider configProvider;
    private final ValueProvider dataSourceProvider;
    private final ValueProvider serviceProvider;
    private final ValueProvider executorProvider;
    private final ValueProvider storeProvider;
    private final ValueProvider primaryEventProvider;
    private final ValueProvider secondaryEventProvider;
    private final ValueProvider retryPolicyProvider;

    /**
     * Arguments map by position: va context, vb config, vc data source, vd dispatcher, ve
     * executor, vf async executor, vg and vh the two event sinks, vi retry policy.
     */
    public ComponentFactory(ValueProvider va, ValueProvider vb, ValueProvider vc,
                            ValueProvider vd, ValueProvider ve, ValueProvider vf,
                            ValueProvider vg, ValueProvider vh, ValueProvider vi) {
        contextProvider = va;
        configProvider = vb;
        dataSourceProvider = vc;
        serviceProvider = vd;
        executorProvider = ve;
        storeProvider = vf;
        primaryEventProvider = vg;
        secondaryEventProvider = vh;
        retryPolicyProvider = vi;
    }

    public static ComponentFactory create(ValueProvider va, ValueProvider vb, ValueProvider vc,
                                          ValueProvider vd, ValueProvider ve, ValueProvider vf,
                                          ValueProvider vg, ValueProvider vh, ValueProvider vi) {
        return new ComponentFactory(va, vb, vc, vd, ve, vf, vg, vh, vi);
    }

    public static LocationServiceChecker createComponent(Context ctx, AppConfig cfg,
                                                         DataSource ds, Dispatcher dispatcher,
                                                         Executor executor, AsyncExecutor asyncExecutor,
                                                         EventSink primaryEventSink, EventSink secondaryEventSink,
                                                         RetryPolicy retryPolicy) {
        return new LocationServiceChecker(ctx, cfg, ds, dispatcher,
                executor, asyncExecutor, primaryEventSink, secondaryEventSink, retryPolicy);
    }

    @Override
    public LocationServiceChecker get() {
        // Every provider is asked again on each call, and a provider whose value is not of the
        // cast type throws ClassCastException here. storeProvider supplies the AsyncExecutor and
        // serviceProvider the Dispatcher.
        return createComponent(
                (Context) contextProvider.get(),
                (AppConfig) configProvider.get(),
                (DataSource) dataSourceProvider.get(),
                (Dispatcher) serviceProvider.get(),
                (Executor) executorProvider.get(),
                (AsyncExecutor) storeProvider.get(),
                (EventSink) primaryEventProvider.get(),
                (EventSink) secondaryEventProvider.get(),
                (RetryPolicy) retryPolicyProvider.get()
        );
    }
}
