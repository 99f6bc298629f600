package com.google.android.gms.c;

import java.util.Queue;

/**
 * Plain stand-in for the outside services library: the listener queue of a task. a(task) takes
 * each queued listener off the queue, under lock a, and runs it on its executor.
 */
final class f<TResult> {
    final Object a = new Object();
    Queue<d<TResult>> b;

    void a(b<TResult> task) {
        while (true) {
            d<TResult> entry;
            synchronized (a) {
                entry = b == null ? null : b.poll();
            }
            if (entry == null) {
                return;
            }
            entry.a(task);
        }
    }
}
