package com.google.android.gms.c;

import java.util.concurrent.Executor;

/**
 * Plain stand-in for the outside services library: one queued listener with the executor it runs
 * on.
 */
final class d<TResult> {
    private final Executor executor;
    private final a_2<TResult> listener;

    d(Executor executor, a_2<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void a(final b<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
