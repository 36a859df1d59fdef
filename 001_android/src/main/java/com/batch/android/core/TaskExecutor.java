/*
 * Runs submitted tasks on a shared cached thread pool and counts those not yet done. When the
 * count falls back to zero, it broadcasts INTENT_WORK_FINISHED, which a stop deferred by
 * StopDecider waits for while isBusy() is true.
 */
package com.batch.android.core;

import android.content.Context;
import android.content.Intent;

import com.batch.android.broadcast.BroadcastManager;
import com.batch.android.e.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the SDK's background work. When it falls idle it sends the
 * {@link #INTENT_WORK_FINISHED} broadcast.
 */
public final class TaskExecutor
{
    public static final String INTENT_WORK_FINISHED = "com.batch.android.executor.finished";

    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final AtomicInteger running = new AtomicInteger();

    private Context context;

    public static TaskExecutor getInstance(Context context)
    {
        if (context != null) {
            // A null context keeps the last one set; if none was ever set, the finished broadcast
            // is skipped.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Run the task in the background
     */
    public void submit(final Runnable task)
    {
        // Counted before execute so that isBusy() is true at once. For example, two tasks give 2;
        // the first to end gives 1, and the second gives 0 and one broadcast.
        running.incrementAndGet();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.error("Error in background task", e);
                } finally {
                    // Being in finally, this lowers the count even when the task throws.
                    if (running.decrementAndGet() == 0 && context != null) {
                        BroadcastManager.getInstance(context).send(new Intent(INTENT_WORK_FINISHED));
                    }
                }
            }
        });
    }

    /**
     * @return true while some work is running
     */
    public boolean isBusy()
    {
        return running.get() > 0;
    }
}
