/*
 * Uses an executor that only collects runnables in a list, so the test decides when listeners run.
 * It expects a listener added before completion to wait until the first exception is set, a second
 * exception to return false and leave the first in place, and a later listener to be queued at
 * once. Running the queue then delivers the first exception twice.
 */
package com.google.android.gms.c;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class gTest {
    @Test
    public void completesOnceWithAnExceptionAndRunsEachListenerOnItsExecutor() {
        g<String> task = new g<>();
        List<Runnable> pending = new ArrayList<>();
        Executor executor = pending::add;
        List<Exception> heard = new ArrayList<>();
        a_2<String> listener = done -> heard.add(done.b());

        assertSame(task, task.a(executor, listener)); // queued before completion: waits
        assertTrue(pending.isEmpty());
        assertFalse(task.a());
        assertNull(task.b());

        Exception first = new Exception("first");
        assertTrue(task.a(first));
        assertFalse(task.a(new Exception("second")));
        assertSame(first, task.b());
        assertFalse(task.a());
        assertEquals(1, pending.size()); // the early listener, once, on its executor

        task.a(executor, listener); // queued after completion: sent to its executor at once
        assertEquals(2, pending.size());
        for (Runnable run : pending) run.run();
        assertEquals(Arrays.asList(first, first), heard);
    }
}
