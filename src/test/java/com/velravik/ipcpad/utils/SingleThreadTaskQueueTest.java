/*
 * Tests SingleThreadTaskQueue by queuing named Runnables. Each one records its name, blocks on the
 * gate latch, or counts down the done latch. The gate holds the worker, so later tasks pile up in
 * the queue before any of them runs. The done latch marks that the worker reached the end of the
 * queue, after which the recorded names show which tasks ran and in what order.
 */
package com.velravik.ipcpad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SingleThreadTaskQueueTest {

    /**
     * A copy-on-write list, because the worker thread writes it and the test thread reads it.
     */
    private final List<String> ran = new CopyOnWriteArrayList<String>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final CountDownLatch done = new CountDownLatch(1);

    private Runnable task(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                if (name.equals("gate")) {
                    await(gate);
                } else if (name.equals("done")) {
                    done.countDown();
                } else {
                    ran.add(name);
                }
            }
        };
    }

    /**
     * Fails the test if the latch is not released within 5 s, so a stalled worker gives a failure
     * instead of a hang.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void runsInOrderAndATaskCanDropThoseBehindIt() {
        final SingleThreadTaskQueue queue = new SingleThreadTaskQueue();
        // This task is queued before start(), so the queue must keep tasks added before its loop
        // runs.
        queue.addTask(task("a"));
        queue.start();
        queue.addTask(task("gate"));
        queue.addTask(new Runnable() {
            @Override
            public void run() {
                ran.add("b");
                // as CameraVideoView's PTZ stop does on the worker: drops "c" and "d", not what follows
                queue.addTask(task("d"));
                // The gate kept c queued, so c and the new d are both pending when this runs. The
                // expected [a, b, e] also shows that clearing the queue does not affect the task
                // that is running.
                queue.deleteAllTask();
                queue.addTask(task("e"));
                queue.addTask(task("done"));
            }
        });
        queue.addTask(task("c"));
        gate.countDown();
        await(done);
        assertEquals("[a, b, e]", ran.toString());
        queue.stopLoop();
    }

    @Test
    public void stopLoopRunsTheTaskQueuedBeforeIt() {
        SingleThreadTaskQueue queue = new SingleThreadTaskQueue();
        queue.start();
        queue.addTask(task("gate"));
        queue.addTask(task("stop video"));
        queue.addTask(task("done"));
        // The worker is still held by the gate here, with stop video and done queued behind it.
        // The expected list requires both to run after stopLoop.
        queue.stopLoop();
        // Added after stopLoop. The expected list leaves it out.
        queue.addTask(task("late"));
        gate.countDown();
        await(done);
        assertEquals("[stop video]", ran.toString());
    }
}
