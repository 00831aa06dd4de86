/*
 * Wraps a HandlerThread. start creates the thread and its Handler and posts the tasks kept in
 * early, while addTask either buffers a task or posts it. Every posted task is wrapped so a
 * RuntimeException is logged instead of ending the Looper. All state changes happen under the
 * instance lock, which also keeps early's order while start drains it.
 */
package com.velravik.ipcpad.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks one after another, in the order added, on one worker thread with a Looper (tasks may
 * show toasts). addTask and deleteAllTask may be called from any thread, also from inside a task.
 * Tasks added before start() wait for it; a task that throws is logged and the queue goes on.
 */
public class SingleThreadTaskQueue {

    private static final String TAG = SingleThreadTaskQueue.class.getSimpleName();
    /** marks the queue's tasks so deleteAllTask removes only them */
    private final Object token = new Object();
    private final List<Runnable> early = new ArrayList<Runnable>();
    private HandlerThread thread;
    private Handler handler;
    private boolean stopped;

    public synchronized void start() {
        // A second start, or a start after stopLoop, does nothing, so the thread is created at
        // most once.
        if (thread != null || stopped) {
            return;
        }
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        for (Runnable task : early) {
            post(task);
        }
        early.clear();
    }

    public synchronized void addTask(final Runnable task) {
        if (stopped) {
            return;
        }
        if (handler == null) {
            early.add(task);
        } else {
            post(task);
        }
    }

    private void post(final Runnable task) {
        // Posting every task at the current uptime with the shared token keeps the tasks in add
        // order and lets removeCallbacksAndMessages(token) find them all.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LogUtil.e(TAG, String.valueOf(e));
                }
            }
        }, token, SystemClock.uptimeMillis());
    }

    /**
     * Drops the tasks not yet started; a running task goes on.
     */
    public synchronized void deleteAllTask() {
        early.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * Ends the worker once the tasks already queued have run; later tasks are ignored.
     */
    public synchronized void stopLoop() {
        stopped = true;
        early.clear();
        if (thread != null) {
            // quitSafely lets messages already due run, which covers every task posted so far, and
            // then ends the Looper.
            thread.quitSafely();
        }
    }
}
