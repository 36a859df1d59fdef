package com.batch.android.event;

import com.batch.android.WebserviceLauncher;
import com.batch.android.e.WebserviceTask;
import com.batch.android.data.loader.WebserviceListener;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.trigger.Event;
import com.batch.android.trigger.LocalCondition;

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
    
    /**
     * Both arguments go straight to the Event base class; this class adds only the event name and
     * the task factory.
     */
    public WsFinishedEvent(RuntimeManager runtimeManager, Event.Delegate delegate) {
        super(runtimeManager, delegate);
    }
    
    @Override
    protected String getEventName()
    {
        return eventName;
    }
    
    /**
     * Builds the task that sends this event, passing the local conditions and the listener that
     * gets the result.
     */
    @Override
    protected WebserviceTask createTask(List<LocalCondition> localConditionsData, WebserviceListener resultListener)
    {
        // Uses the runtimeManager field inherited from Event, which the constructor sets through
        // the base class.
        return WebserviceLauncher.createWsFinishedWebservice(runtimeManager, localConditionsData, resultListener);
    }  
}
