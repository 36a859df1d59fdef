package com.batch.android.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.batch.android.core.TaskExecutor;
import com.batch.android.e.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The one runtime of the SDK: its state, its context and activity, and where work runs.
 * Every read or change of the state holds the same lock, so listeners see a stable state.
 */
public final class LifecycleManager
{
    private static final LifecycleManager instance = new LifecycleManager();

    private final Object lock = new Object();

    private State state = State.OFF;

    private Context context;

    private Activity activity;

    private Long lastStopDate;

    /**
     * Runnables waiting for READY
     */
    private final List<Runnable> pendingReady = new ArrayList<>();

    private LifecycleManager()
    {
    }

    public static LifecycleManager getInstance()
    {
        return instance;
    }

    /**
     * Run the listener with the current state
     */
    public void execute(StateListener listener)
    {
        synchronized (lock) {
            listener.onState(state);
        }
    }

    /**
     * Run the listener only in the given state
     *
     * @return true if it ran
     */
    public boolean execute(State expected, StateListener listener)
    {
        synchronized (lock) {
            if (state != expected) {
                return false;
            }
            listener.onState(state);
            return true;
        }
    }

    /**
     * Apply a transition from the current state
     *
     * @return true if the transition changed the state, false if it aborted
     */
    public boolean transition(StateTransition transition)
    {
        return transition(null, transition);
    }

    /**
     * Apply a transition only from the given state
     *
     * @return true if the transition changed the state, false if it aborted or didn't run
     */
    public boolean transition(State expected, StateTransition transition)
    {
        State newState;
        synchronized (lock) {
            if (expected != null && state != expected) {
                return false;
            }
            newState = transition.apply(state);
            if (newState == null) {
                return false;
            }
            state = newState;
        }
        if (newState == State.READY) {
            runPending();
        }
        return true;
    }

    /**
     * Run the runnable in the given state
     *
     * @return true if it ran
     */
    public boolean runIfState(State expected, Runnable runnable)
    {
        synchronized (lock) {
            if (state != expected) {
                return false;
            }
            runnable.run();
            return true;
        }
    }

    /**
     * Run the runnable now if in the given state (READY), or keep it until that state is reached
     */
    public void runWhenState(State expected, Runnable runnable)
    {
        synchronized (lock) {
            if (state != expected) {
                if (expected == State.READY) {
                    pendingReady.add(runnable);
                } else {
                    Logger.debug("runWhenState is only held for READY, dropping");
                }
                return;
            }
            runnable.run();
        }
    }

    private void runPending()
    {
        List<Runnable> toRun;
        synchronized (lock) {
            toRun = new ArrayList<>(pendingReady);
            pendingReady.clear();
        }
        for (Runnable runnable : toRun) {
            runWhenState(State.READY, runnable);
        }
    }

    /**
     * Post the runnable on the main thread
     */
    public void postOnMainThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Run the runnable on the main thread and return once it ran
     */
    public void runOnMainThread(final Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    runnable.run();
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Run the runnable in the background
     */
    public void run(Runnable runnable)
    {
        TaskExecutor.getInstance(context).submit(runnable);
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public Activity getActivity()
    {
        return activity;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Save now as the date of the last stop
     */
    public void saveStopDate()
    {
        lastStopDate = new Date().getTime();
    }

    /**
     * Get the date of the last saved stop, which is then forgotten so it is reported once
     *
     * @return the date in milliseconds, or null
     */
    public Long getLastStopDate()
    {
        Long date = lastStopDate;
        lastStopDate = null;
        return date;
    }
}
