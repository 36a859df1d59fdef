/*
 * Event subclass whose getEventName returns a fixed event name and whose createTask hands the
 * building of the webservice task to WebserviceLauncher.
 */
package com.batch.android.event;

import com.batch.android.WebserviceLauncher;
import com.batch.android.e.WebserviceTask;
import com.batch.android.core.Condition;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.trigger.Event;
import com.batch.android.unlock.loader.CallbackListener;

import java.util.List;

/**
 *  Event sent when a web service has finished.
 */
public class WsFinishedEvent extends Event
{
    /**
     * The event name
     */
    private static final String eventName = "ba_event_ws_finished";
    
    public WsFinishedEvent(LifecycleManager runtimeManager, Event.Delegate delegate) {
        super(runtimeManager, delegate);
    }
    
    @Override
    protected String getEventName()
    {
        return eventName;
    }
    
    @Override
    protected WebserviceTask createTask(List<Condition> localConditionsData, CallbackListener resultListener)
    {
        // runtimeManager is the field inherited from Event and set through the constructor's super
        // call; the local conditions and the result listener are passed on unchanged.
        return WebserviceLauncher.createWsFinishedWebservice(runtimeManager, localConditionsData, resultListener);
    }  
}
