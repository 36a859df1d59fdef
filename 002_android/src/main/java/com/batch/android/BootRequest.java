/*
 * Fetches the device's pending messages: createRequests builds one BOOT request stamped with the
 * device clock, and run sends it through the BaseWebservice request and parse steps, reads the
 * "messages" array of the BOOT answer into ReceivedMessage objects and hands them to the callback.
 * WebserviceMetrics is told when the call starts and, on each path, whether it finished well,
 * before the callback is reached.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.e.Logger;
import com.batch.android.e.WebserviceTask;
import com.batch.android.local.model.ReceivedMessage;
import com.batch.android.messaging.request.ResultCallback;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the messages the server holds for the device (a BOOT request with the device's time)
 * and hands them to a callback
 */
final class BootRequest extends BaseWebservice implements WebserviceTask
{
    private final ResultCallback callback;

    BootRequest(Context context, ResultCallback callback) throws MalformedURLException
    {
        super(context, RequestMethod.POST, "https://ws.relayplatform.example/a/1.3.2/boot/%s");
        this.callback = callback;
    }

    @Override
    public void run()
    {
        WebserviceMetrics.getInstance().onWebserviceStarted(this);
        // Filled only inside the try; on a failure it is dropped, so the callback never gets a
        // partial list.
        List<ReceivedMessage> messages = new ArrayList<>();
        try {
            parseResponse(executeRequest());
            // A BOOT answer without a "messages" array throws JSONException, which is handled
            // below as an unexpected error.
            JSONArray pending = getResponseFor(JSONObject.class, ResponseType.BOOT).getJSONArray("messages");
            for (int i = 0; i < pending.length(); i++) {
                messages.add(new ReceivedMessage(context, pending.getJSONObject(i)));
            }
        } catch (WebserviceError e) {
            WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
            // Errors are mapped by constant name, so FailReason needs a constant for each
            // WebserviceError type name.
            callback.onFailure(FailReason.valueOf(e.getErrorType().name()));
            return;
        } catch (Exception e) {
            Logger.error("Error while reading the pending messages", e);
            WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
            callback.onFailure(FailReason.UNEXPECTED_ERROR);
            return;
        }
        WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
        callback.onSuccess(messages);
    }

    @Override
    protected List<Request> createRequests()
    {
        Request request = new Request(context, ResponseType.BOOT)
        {
            @Override
            public JSONObject toJson() throws JSONException
            {
                // The timestamp is taken when the request is serialized, not when it is created,
                // and sits beside the id and type set by Request.
                return super.toJson().put("ts", System.currentTimeMillis());
            }
        };
        return Collections.singletonList(request);
    }

    @Override
    public String getTrackerName()
    {
        return "Relay/bootws";
    }

    @Override
    public Category getCategory()
    {
        return Category.GENERAL;
    }

    /**
     * The config keys for this call follow ws.boot.<setting>; LocationWebservice reads the same
     * settings under ws.location keys.
     */
    @Override protected String getPropertyKey() { return "ws.boot.property"; }
    @Override protected String getPatternKey() { return "ws.boot.pattern"; }
    @Override protected String getGetCryptorTypeKey() { return "ws.boot.getcryptor.type"; }
    @Override protected String getGetCryptorModeKey() { return "ws.boot.getcryptor.mode"; }
    @Override protected String getPostCryptorTypeKey() { return "ws.boot.postcryptor.type"; }
    @Override protected String getReadCryptorTypeKey() { return "ws.boot.readcryptor.type"; }
    @Override protected String getConnectTimeoutKey() { return "ws.boot.connect.timeout"; }
    @Override protected String getReadTimeoutKey() { return "ws.boot.read.timeout"; }
    @Override protected String getRetryKey() { return "ws.boot.retry"; }
}
