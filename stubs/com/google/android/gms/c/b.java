package com.google.android.gms.c;

import java.util.concurrent.Executor;

/**
 * Plain stand-in for the outside services library: the task that g completes. a() tells whether it
 * completed without an exception, b() gives the exception, and a(executor, listener) queues a
 * listener that runs on the executor once the task is complete.
 */
public abstract class b<TResult> {
    public abstract b<TResult> a(Executor executor, a_2<TResult> listener);

    public abstract Exception b();

    public abstract boolean a();
}
