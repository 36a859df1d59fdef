/*
 * Fetches the app's location configuration synchronously: createRequests supplies a single
 * LOCATION request carrying only its id and type, and fetch sends it, parses the reply and returns
 * the JSON object that answers that request. Unlike BootRequest it reports nothing to
 * WebserviceMetrics and has no callback, so failures reach the caller as exceptions thrown from
 * fetch.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the location configuration of the app (a LOCATION request): geofences and beacon filters
 */
final class LocationWebservice extends BaseWebservice
{
    LocationWebservice(Context context) throws MalformedURLException
    {
        super(context, RequestMethod.POST, "https://ws.relayplatform.example/a/1.3.2/loc/%s");
    }

    /**
     * Fetch in the calling thread
     *
     * @return the configuration {geofences: [{id, lat, lng, radius}], beacons: [{id, type, ...}]}
     */
    JSONObject fetch() throws Exception
    {
        parseResponse(executeRequest());
        return getResponseFor(JSONObject.class, ResponseType.LOCATION);
    }

    @Override
    protected List<Request> createRequests()
    {
        // Request is abstract, so an empty anonymous subclass stands for a request with no extra
        // fields; the explicit type argument makes the list a List<Request>.
        return Collections.<Request>singletonList(new Request(context, ResponseType.LOCATION) {});
    }

    @Override
    public String getTrackerName()
    {
        return "Relay/locationws";
    }

    @Override
    public Category getCategory()
    {
        return Category.GENERAL;
    }

    /**
     * These are the same settings as BootRequest's, read under ws.location keys.
     */
    @Override protected String getPropertyKey() { return "ws.location.property"; }
    @Override protected String getPatternKey() { return "ws.location.pattern"; }
    @Override protected String getGetCryptorTypeKey() { return "ws.location.getcryptor.type"; }
    @Override protected String getGetCryptorModeKey() { return "ws.location.getcryptor.mode"; }
    @Override protected String getPostCryptorTypeKey() { return "ws.location.postcryptor.type"; }
    @Override protected String getReadCryptorTypeKey() { return "ws.location.readcryptor.type"; }
    @Override protected String getConnectTimeoutKey() { return "ws.location.connect.timeout"; }
    @Override protected String getReadTimeoutKey() { return "ws.location.read.timeout"; }
    @Override protected String getRetryKey() { return "ws.location.retry"; }
}
