/*
 * Sends a batch of impression events to the server in one POST and reports the outcome to an
 * ImpressionListener. The constructor copies the events, and createRequests wraps that copy in a
 * single request. run executes it, records start and finish with WebserviceMetrics, parses the
 * response, and calls onLoaded or onFailed with the same event list. onFinished is called last on
 * every path, so a listener can release per-batch state there.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.event.ImpressionEvent;
import com.batch.android.loader.ImpressionListener;
import com.batch.android.webservice.Request;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Impression Webservice
 */
final class ImpressionWebservice extends BaseWebservice implements WebserviceTask {

    /**
     * The impression events
     */
    private List<ImpressionEvent> events;

    /**
     * The listener
     */
    private ImpressionListener listener;

    /*
     * WEBSERVICE TASK IMPLEMENTATION
     */

    @Override
    protected List<Request> createRequests() {
        List<Request> requests = new ArrayList<>(1);
        // The fully qualified name picks the request class from the webservice package, which
        // shares this class's simple name; it gets the copied event list, not the caller's list.
        requests.add(new com.batch.android.webservice.ImpressionWebservice(context, events));

        return requests;
    }

    @Override
    public void run() {
        try {
            Logger.debug("impression webservice started");
            WebserviceMetrics.getInstance().onWebserviceStarted(this);
            JSONObject response;
            try {
                response = executeRequest();
                WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
            } catch (Webservice.WebserviceError e) {
                Logger.error("Error on ImpressionWebservice : " + e.getErrorType().toString(), e.getCause());

                WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
                // Each WebserviceError type maps to the FailReason of the same name, and anything
                // else becomes UNEXPECTED_ERROR. For example, an INVALID_API_KEY error logs,
                // records a failed run in the metrics, calls onFailed(INVALID_API_KEY, events) and
                // returns, after which the finally block still calls onFinished.
                switch (e.getErrorType()) {
                    case NETWORK_ERROR:
                        listener.onFailed(FailReason.NETWORK_ERROR, events);
                        return;
                    case INVALID_API_KEY:
                        listener.onFailed(FailReason.INVALID_API_KEY, events);
                        return;
                    case DEACTIVATED_API_KEY:
                        listener.onFailed(FailReason.DEACTIVATED_API_KEY, events);
                        return;
                    default:
                        listener.onFailed(FailReason.UNEXPECTED_ERROR, events);
                        return;
                }
            }

            // A failure while parsing falls to the outer catch and is reported as
            // UNEXPECTED_ERROR, even though the metrics already counted the request as successful.
            parseResponse(response);

            Logger.debug("impression webservice ended");
            listener.onLoaded(events);
        } catch (Exception e) {
            Logger.error("Error while reading ImpressionWebservice response", e);
            listener.onFailed(FailReason.UNEXPECTED_ERROR, events);
        } finally {
            // This also runs after the early returns in the switch, so onFinished follows every
            // onLoaded or onFailed call.
            listener.onFinished();
        }
    }

    /*
     * TRACKABLE IMPLEMENTATION
     */

    @Override
    public String getTrackerName() {
        // The name is fixed, unlike the placement service, whose name carries the placement tag.
        return "Relay/trackerws";
    }

    @Override
    public Webservice.Category getCategory() {
        return Webservice.Category.ADS;
    }

    /*
     * END
     */


    /*
     * PROTECTED
     */

    /**
     * ImpressionWebservice Constructor
     *
     * @param context  the context needed for the Webservice
     * @param listener the result listener
     * @param events   the event list
     * @throws MalformedURLException
     */
    protected ImpressionWebservice(Context context, ImpressionListener listener, List<ImpressionEvent> events)
            throws MalformedURLException {
        super(context, Webservice.RequestMethod.POST, "https://ack.relaycampaigns.example/a/1.3.2/ack/%s");

        if (listener == null) {
            throw new NullPointerException("listener==null");
        }

        // An empty list is rejected with the same exception as a null one, so a request is never
        // built for zero events.
        if (events == null || events.isEmpty()) {
            throw new NullPointerException("events is empty");
        }

        this.listener = listener;
        // Copying keeps later changes to the caller's list out of the request and out of the list
        // handed back to the listener.
        this.events = new ArrayList<>(events);
    }

    /*
     * END PROTECTED
     */


    /*
     * WEBSERVICE CONFIGURATION
     */

    @Override
    protected String getPropertyKey() {
        // These getters return fixed keys under the ws.impression prefix, keeping this service's
        // settings apart from the ws.ads and ws.restore keys of the sibling services.
        return "ws.impression.property";
    }

    @Override
    protected String getPatternKey() {
        return "ws.impression.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.impression.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.impression.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.impression.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.impression.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.impression.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.impression.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.impression.retry";
    }

    /*
     * END WEBSERVICE CONFIGURATION
     */

}
