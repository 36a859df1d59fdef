/*
 * Posts a batch of events as one tracking request and reports the outcome, success or failure, to
 * both WebserviceMetrics and EventManager. The reply is only checked to be JSON; run never parses
 * it into parts. EventManager is given back the same list of events the webservice was built with.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.ads2.EventManager;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.event.Event;
import com.batch.android.webservice.Request;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracking Webservice: sends tracked events, and tells the EventManager whether they went
 */
final class TrackingWebservice extends BaseWebservice implements WebserviceTask {

    /**
     * The events to send
     */
    private final List<Event> events;

    /**
     * @param events the events to send, not empty
     */
    TrackingWebservice(Context context, List<Event> events) throws MalformedURLException {
        super(context, Webservice.RequestMethod.POST, "https://ws.relayplatform.example/a/1.3.2/t/%s");
        // A null or empty list is refused up front with a NullPointerException, so no request is
        // built without events.
        if (events == null || events.isEmpty()) {
            throw new NullPointerException("events is empty");
        }
        // Copied, so later changes to the caller's list alter neither what is sent nor what
        // EventManager is told.
        this.events = new ArrayList<>(events);
    }

    @Override
    protected List<Request> createRequests() {
        List<Request> requests = new ArrayList<>(1);
        // Fully qualified because this request class shares this class's simple name.
        requests.add(new com.batch.android.webservice.TrackingWebservice(context, events));
        return requests;
    }

    @Override
    public void run() {
        WebserviceMetrics.getInstance().onWebserviceStarted(this);
        boolean success = false;
        try {
            // The reply is not parsed; reaching the next line means the exchange and the JSON
            // check both passed.
            executeRequest();
            success = true;
        } catch (Exception e) {
            Logger.error("Error on TrackingWebservice", e);
        }
        WebserviceMetrics.getInstance().onWebserviceFinished(this, success);
        // Called on both paths, after the metrics, with the success flag set above.
        EventManager.getInstance().onSendFinished(events, success);
    }

    @Override
    public String getTrackerName() {
        return "Relay/trackingws";
    }

    @Override
    public Webservice.Category getCategory() {
        return Webservice.Category.GENERAL;
    }

    @Override
    protected String getPropertyKey() {
        return "ws.tracking.property";
    }

    @Override
    protected String getPatternKey() {
        return "ws.tracking.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.tracking.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.tracking.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.tracking.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.tracking.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.tracking.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.tracking.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.tracking.retry";
    }
}
