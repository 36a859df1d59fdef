package com.batch.android.trigger;

import com.batch.android.FailReason;
import com.batch.android.core.Condition;
import com.batch.android.e.Logger;
import com.batch.android.e.WebserviceTask;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.unlock.loader.Assets;
import com.batch.android.unlock.loader.CallbackListener;

import java.util.List;

/**
 * An event of the SDK that has the server check conditions, the delegate gets what they unlock
 */
public abstract class Event
{
    /**
     * Gets what the checked conditions unlocked
     */
    public interface Delegate
    {
        void onUnlock(Assets assets);
    }

    protected LifecycleManager runtimeManager;

    private final Delegate delegate;

    protected Event(LifecycleManager runtimeManager, Delegate delegate)
    {
        this.runtimeManager = runtimeManager;
        this.delegate = delegate;
    }

    protected abstract String getEventName();

    /**
     * @return the task checking the conditions, or null if it can't be built
     */
    protected abstract WebserviceTask createTask(List<Condition> conditions, CallbackListener listener);

    /**
     * Check the conditions in the background
     */
    public void trigger(List<Condition> conditions)
    {
        WebserviceTask task = createTask(conditions, new CallbackListener()
        {
            @Override
            public void onSuccess(Assets assets)
            {
                delegate.onUnlock(assets);
            }

            @Override
            public void onFailure(FailReason reason)
            {
                Logger.error("Conditions check of " + getEventName() + " failed: " + reason);
            }
        });
        if (task != null) {
            runtimeManager.run(task);
        }
    }
}
