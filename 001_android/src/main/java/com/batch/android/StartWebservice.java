/*
 * Sends one START request carrying the push token, whether the app was opened from a push, an
 * optional push session id and the module list, then passes the offers in the answer on. run
 * drives the work: it records the start in WebserviceMetrics, posts the request and parses the
 * reply, records the outcome, tells UnlockManager the token was reported, and only then reads the
 * raw START part into an OfferResult for OfferResultHandler. A failed exchange stops run before
 * any offer is handled, while a failure in offer handling is only logged.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.ads2.UnlockManager;
import com.batch.android.data.loader.OfferResult;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.loader.handler.OfferResultHandler;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start Webservice: sends the start report, and hands the offers of its answer on
 */
final class StartWebservice extends BaseWebservice implements WebserviceTask {

    private final String pushToken;

    private final boolean isPush;

    private final String pushSessionId;

    private final JSONArray modules;

    /**
     * @param pushToken     the push token to report, or null
     * @param isPush        true if the app was opened from a push
     * @param pushSessionId the session id of that push, empty or null if none
     * @param modules       the modules' names and statuses
     */
    StartWebservice(Context context, String pushToken, boolean isPush, String pushSessionId, JSONArray modules) throws MalformedURLException {
        super(context, Webservice.RequestMethod.POST, "https://ws.relayplatform.example/a/1.3.2/s/%s");
        this.pushToken = pushToken;
        this.isPush = isPush;
        this.pushSessionId = pushSessionId;
        this.modules = modules;
    }

    @Override
    protected List<Request> createRequests() {
        List<Request> requests = new ArrayList<>(1);
        requests.add(new Request(context, ResponseType.START) {
            @Override
            public JSONObject toJson() throws JSONException {
                JSONObject json = super.toJson();
                // org.json's put removes the key when given null, so a null token is left out of
                // the request.
                json.put("pushToken", pushToken);
                json.put("push", isPush);
                // Null and empty session ids are both left out rather than sent as empty.
                if (pushSessionId != null && !pushSessionId.isEmpty()) {
                    json.put("pushSessionId", pushSessionId);
                }
                json.put("modules", modules);
                return json;
            }
        });
        return requests;
    }

    @Override
    public void run() {
        WebserviceMetrics.getInstance().onWebserviceStarted(this);
        try {
            parseResponse(executeRequest());
            WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
            // onTokenReported is called only after the reply was parsed, never after a failed
            // send.
            UnlockManager.getInstance().onTokenReported(context, pushToken);
        } catch (Exception e) {
            Logger.error("Error on StartWebservice", e);
            WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
            // Returning here skips offer handling, since no answer was read.
            return;
        }

        // The START part arrives as a plain JSONObject; this is null when the reply held no part
        // with this request's id.
        JSONObject part = getResponseFor(JSONObject.class, ResponseType.START);
        if (part == null) {
            Logger.error("StartWebservice: no answer to the start report");
            return;
        }
        // A separate try, so an unreadable answer is logged without changing the outcome already
        // given to WebserviceMetrics.
        try {
            new OfferResultHandler(LifecycleManager.getInstance()).handleResult(OfferResult.fromJson(part));
        } catch (Exception e) {
            Logger.error("Error while handling the start report's answer", e);
        }
    }

    @Override
    public String getTrackerName() {
        return "Relay/startws";
    }

    @Override
    public Webservice.Category getCategory() {
        return Webservice.Category.GENERAL;
    }

    /**
     * Each key here starts with ws.start., which keeps these settings apart from
     * TrackingWebservice's ws.tracking. keys.
     */
    @Override
    protected String getPropertyKey() {
        return "ws.start.property";
    }

    @Override
    protected String getPatternKey() {
        return "ws.start.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.start.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.start.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.start.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.start.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.start.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.start.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.start.retry";
    }
}
