package com.google.android.gms.c;

/**
 * Plain stand-in for the outside services library: the listener told of a task's completion.
 */
public interface a_2<TResult> {
    void a(b<TResult> task);
}
