package com.batch.android.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the SDK's events (geofence and beacon events) to the listeners registered for them
 */
public final class TaskDispatcher
{
    /**
     * Receives the dispatched events
     */
    public interface Listener
    {
        void onEvent(Object event);
    }

    private static final TaskDispatcher instance = new TaskDispatcher();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static TaskDispatcher getInstance()
    {
        return instance;
    }

    public void register(Listener listener)
    {
        listeners.add(listener);
    }

    public void unregister(Listener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Hand an event to every listener, in the calling thread
     */
    public void dispatch(Object event)
    {
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
