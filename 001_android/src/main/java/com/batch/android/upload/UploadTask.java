package com.batch.android.upload;

import android.content.Intent;

import com.batch.android.FailReason;
import com.batch.android.broadcast.BroadcastManager;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.event.ImpressionEvent;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.loader.ImpressionListener;

import java.util.List;

/**
 * Sends the pending events in the background, one send at a time, and reports the result to its
 * listener. When a send ends it broadcasts {@link #getWebserviceName()}.
 */
public abstract class UploadTask
{
    /**
     * Owner of the pending events
     */
    public interface Listener
    {
        void onSendSuccess(List<ImpressionEvent> events);

        void onSendFailure(List<ImpressionEvent> events);

        List<ImpressionEvent> getPendingEvents();
    }

    protected LifecycleManager lifecycleManager;

    private Listener listener;

    protected UploadTask(LifecycleManager lifecycleManager, Listener listener)
    {
        if (listener == null) {
            throw new NullPointerException("listener==null");
        }
        this.lifecycleManager = lifecycleManager;
        this.listener = listener;
    }

    /**
     * @return the action broadcast when a send ends
     */
    protected abstract String getWebserviceName();

    /**
     * @return the webservice sending these events, a Runnable, or null
     */
    protected abstract Webservice createWebservice(List<ImpressionEvent> toUpload, ImpressionListener impressionListener);

    /**
     * Send the pending events, if any
     */
    public void send()
    {
        lifecycleManager.run(new Runnable()
        {
            @Override
            public void run()
            {
                // One send at a time, so an event is never in two sends
                synchronized (UploadTask.this) {
                    List<ImpressionEvent> events = listener.getPendingEvents();
                    if (events.isEmpty()) {
                        return;
                    }
                    Webservice webservice = createWebservice(events, new ImpressionListener()
                    {
                        @Override
                        public void onLoaded(List<ImpressionEvent> events)
                        {
                            listener.onSendSuccess(events);
                        }

                        @Override
                        public void onFailed(FailReason reason, List<ImpressionEvent> events)
                        {
                            listener.onSendFailure(events);
                        }

                        @Override
                        public void onFinished()
                        {
                            if (lifecycleManager.getContext() != null) {
                                BroadcastManager.getInstance(lifecycleManager.getContext()).send(new Intent(getWebserviceName()));
                            }
                        }
                    });
                    if (webservice instanceof Runnable) {
                        ((Runnable) webservice).run();
                    } else {
                        Logger.error("Unable to send events");
                    }
                }
            }
        });
    }
}
