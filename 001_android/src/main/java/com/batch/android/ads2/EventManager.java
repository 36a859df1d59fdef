package com.batch.android.ads2;

import com.batch.android.WebserviceLauncher;
import com.batch.android.event.Event;
import com.batch.android.lifecycle.LifecycleManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Tracks the SDK's events and sends them with the tracking webservice. Events that fail to send
 * stay queued and go with the next send.
 */
public final class EventManager extends BaseModule {

    private static final EventManager instance = new EventManager();

    /**
     * Events waiting to be sent
     */
    private final List<Event> queue = new ArrayList<>();

    public static EventManager getInstance() {
        return instance;
    }

    /**
     * Track an event happening now
     */
    public void trackEvent(String name) {
        trackEvent(name, new Date().getTime(), null);
    }

    /**
     * Track an event that happened at the given date, in milliseconds
     */
    public void trackEvent(String name, long date) {
        trackEvent(name, date, null);
    }

    /**
     * Track an event happening now, with parameters
     */
    public void trackEvent(String name, Map<String, ?> params) {
        trackEvent(name, new Date().getTime(), params);
    }

    private void trackEvent(String name, long date, Map<String, ?> params) {
        synchronized (queue) {
            queue.add(new Event(date, name, params));
        }
        send();
    }

    /**
     * Send the queued events in the background, if the SDK has a context
     */
    public void send() {
        LifecycleManager lifecycleManager = LifecycleManager.getInstance();
        if (lifecycleManager.getContext() == null) {
            return;
        }
        List<Event> events;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            events = new ArrayList<>(queue);
            queue.clear();
        }
        if (!WebserviceLauncher.launchTrackingWebservice(lifecycleManager, events)) {
            onSendFinished(events, false);
        }
    }

    /**
     * Called once a send is over: events that failed are queued again, marked as old
     */
    public void onSendFinished(List<Event> events, boolean success) {
        if (success) {
            return;
        }
        synchronized (queue) {
            for (Event event : events) {
                event.setOld();
            }
            queue.addAll(0, events);
        }
    }

    @Override
    public String getName() {
        return "events";
    }

    @Override
    public int getStatus() {
        return 1;
    }
}
