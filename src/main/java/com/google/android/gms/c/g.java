/*
 * Keeps a one-time completion state made of the flag c_3 and the exception e, both guarded by the
 * lock a, plus a queue of executor and listener entries kept in b. a(Executor, a_2) always
 * enqueues the entry, then calls b.a(this) only if c_3 is already set. a(Exception) completes the
 * state at most once and then calls b.a(this). The readers b() and a() take the same lock, so they
 * see c_3 and e together.
 */
package com.google.android.gms.c;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class g<TResult> extends b<TResult> {
    TResult d;
    public Exception e;
    public final Object a = new Object();
    public final f<TResult> b = new f<>();
    public boolean c_3;

    g() {
    }

    @Override // com.google.android.gms.c.b
    public final b<TResult> a(Executor executor, a_2<TResult> listener) {
        f<TResult> queue = this.b;
        d<TResult> entry = new d<>(executor, listener);
        synchronized (queue.a) {
            if (queue.b == null) {
                queue.b = new ArrayDeque<>();
            }
            queue.b.add(entry);
        }
        // The entry is queued before c_3 is read. If completion happens concurrently, at least one
        // of the two b.a(this) calls comes after the entry is in the queue.
        synchronized (this.a) {
            if (!this.c_3) {
                return this;
            }
        }
        this.b.a(this);
        return this;
    }

    @Override // com.google.android.gms.c.b
    public final Exception b() {
        Exception exc;
        synchronized (this.a) {
            exc = this.e;
        }
        return exc;
    }

    @Override // com.google.android.gms.c.b
    public final boolean a() {
        boolean z;
        synchronized (this.a) {
            // A result counts as successful only when it is complete and no exception was
            // recorded.
            z = this.c_3 && this.e == null;
        }
        return z;
    }

    public final boolean a(Exception exc) {
        com.google.android.gms.common.internal.c.a(exc, "Exception must not be null");
        synchronized (this.a) {
            // A second completion returns false and keeps the first exception.
            if (this.c_3) {
                return false;
            }
            this.c_3 = true;
            this.e = exc;
        }
        this.b.a(this);
        return true;
    }

    public final void c() {
        com.google.android.gms.common.internal.c.a(!this.c_3, "Task is already complete");
    }
}
