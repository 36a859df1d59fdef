/*
 * Fetches restore data from the server in one POST and passes it to a RestoreListener as a
 * RestoreResult. createRequests supplies a single RestoreRequest built from the context alone. run
 * executes it, records start and finish with WebserviceMetrics, parses the response, and copies
 * the features and resources of its RESTORE-typed part into a fresh result. Failures reach the
 * listener as onFailed with a FailReason, and success reaches it as onLoaded. It is filed under
 * the GENERAL category, unlike the ad-related services beside it.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.loader.RestoreListener;
import com.batch.android.loader.RestoreResult;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;
import com.batch.android.webservice.RestoreRequest;
import com.batch.android.webservice.response.RestoreResponseModel;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Restore Webservice
 */
class RestoreWebservice extends BaseWebservice implements WebserviceTask {

    /**
     * The listener
     */
    private RestoreListener listener;


    /*
     * WEBSERVICE TASK IMPLEMENTATION
     */

    @Override
    protected List<Request> createRequests() {
        List<Request> requests = new ArrayList<>(1);
        // The request needs nothing but the context, so this service holds no state other than its
        // listener.
        requests.add(new RestoreRequest(context));
        return requests;
    }

    @Override
    public void run() {
        try {
            Logger.debug("restore webservice started");
            WebserviceMetrics.getInstance().onWebserviceStarted(this);
            JSONObject response;
            try {
                response = executeRequest();
                WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
            } catch (Webservice.WebserviceError e) {
                Logger.error("Error on RestoreWebservice : " + e.getErrorType().toString(), e.getCause());

                WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
                // Each known error type maps to the FailReason of the same name, and any other
                // type maps to UNEXPECTED_ERROR. For example, a NETWORK_ERROR logs, records a
                // failed run, calls onFailed(NETWORK_ERROR) and returns before any parsing.
                switch (e.getErrorType()) {
                    case NETWORK_ERROR:
                        listener.onFailed(FailReason.NETWORK_ERROR);
                        return;
                    case INVALID_API_KEY:
                        listener.onFailed(FailReason.INVALID_API_KEY);
                        return;
                    case DEACTIVATED_API_KEY:
                        listener.onFailed(FailReason.DEACTIVATED_API_KEY);
                        return;
                    default:
                        listener.onFailed(FailReason.UNEXPECTED_ERROR);
                        return;
                }
            }

            parseResponse(response);

            // We create the restore result and populate it
            RestoreResult result = new RestoreResult();
            // A missing RESTORE part is turned into an exception so the outer catch reports it as
            // UNEXPECTED_ERROR, instead of the listener getting an empty result.
            RestoreResponseModel restoreResponse = getResponseFor(RestoreResponseModel.class, ResponseType.RESTORE);
            if (restoreResponse == null) {
                throw new NullPointerException("Missing restore response");
            }
            // The result starts empty and receives the response's features and resources through
            // addAll, so its own collections are filled rather than replaced.
            result.features.addAll(restoreResponse.getFeatures());
            result.resources.addAll(restoreResponse.getResources());

            Logger.debug("restore webservice ended");
            listener.onLoaded(result);
        } catch (Exception e) {
            // This also catches parse errors, which occur after the metrics have already logged
            // the request as successful.
            Logger.error("Error while reading RestoreWebservice response", e);
            listener.onFailed(FailReason.UNEXPECTED_ERROR);
        }
    }

    /*
     * TRACKABLE IMPLEMENTATION
     */

    @Override
    public String getTrackerName() {
        return "Relay/restorews";
    }

    @Override
    public Webservice.Category getCategory() {
        return Webservice.Category.GENERAL;
    }

    /*
     * END
     */


    /*
     * PROTECTED
     */

    /**
     * @param context  the context needed for the request
     * @param listener the result listener
     */
    protected RestoreWebservice(Context context, RestoreListener listener)
            throws MalformedURLException {
        super(context, Webservice.RequestMethod.POST, "https://ws.relayplatform.example/a/1.3.2/r/%s");

        // Only the listener is checked; the context is passed to the base constructor unchecked.
        if (listener == null) {
            throw new NullPointerException("Null listener");
        }

        this.listener = listener;
    }

    /*
     * END PROTECTED
     */


    /*
     * WEBSERVICE CONFIGURATION
     */

    @Override
    protected String getPropertyKey() {
        // The configuration getters return fixed keys under the ws.restore prefix.
        return "ws.restore.property";
    }

    @Override
    protected String getPatternKey() {
        return "ws.restore.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.restore.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.restore.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.restore.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.restore.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.restore.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.restore.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.restore.retry";
    }

    /*
     * END WEBSERVICE CONFIGURATION
     */

}
