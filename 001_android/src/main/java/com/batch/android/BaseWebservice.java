/*
 * Builds one JSON POST body from the requests a subclass supplies, then reads the server's reply
 * back into one response model per request type. getPostBody must run before parseResponse,
 * because it fills the id-to-request map that parseResponse uses to match each reply part to its
 * request; without it, every part is skipped. Parsed parts are kept in an EnumMap keyed by
 * response type, and getResponseFor hands them out with their type checked. executeRequest turns
 * the raw reply bytes into a JSONObject or a WebserviceError.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.core.DeviceInfo;
import com.batch.android.core.JSONResponseHandler;
import com.batch.android.core.Strings;
import com.batch.android.e.Webservice;
import com.batch.android.handler.ResponseHandler;
import com.batch.android.post.RequestBody;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;
import com.batch.android.webservice.response.AdsWebservice;
import com.batch.android.webservice.response.CodeConditionalResponse;
import com.batch.android.webservice.response.CodeResponse;
import com.batch.android.webservice.response.ConditionalResponse;
import com.batch.android.webservice.response.RestoreResponseModel;

import java.net.MalformedURLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A webservice posting its requests as JSON: {"ids": {...}, "rqs": [...]}. The reply
 * {"rsps": [...]} holds one part per request id, read into the model of the request's type.
 */
abstract class BaseWebservice extends Webservice
{
    /**
     * Filled by getPostBody and keyed by request id; null until then. If two requests share an id,
     * only the later one stays here, though both are sent.
     */
    private Map<String, Request> requests;

    /**
     * Holds one parsed part per response type, so if two requests share a type, the part read last
     * overwrites the earlier one.
     */
    private Map<ResponseType, Object> responses = new EnumMap<>(ResponseType.class);

    protected BaseWebservice(Context context, RequestMethod method, String baseURLFormat, String... parameters) throws MalformedURLException
    {
        super(context, method, baseURLFormat, parameters);
    }

    /**
     * @return the requests sent in one call
     */
    protected abstract List<Request> createRequests();

    protected abstract String getPropertyKey();

    @Override
    protected ResponseHandler<?> getResponseHandler()
    {
        return new JSONResponseHandler();
    }

    @Override
    protected RequestBody getPostBody() throws Exception
    {
        JSONArray rqs = new JSONArray();
        // Rebuilt on each call, so the map always matches the body last built.
        requests = new HashMap<>();
        for (Request request : createRequests()) {
            requests.put(request.getId(), request);
            rqs.put(request.toJson());
        }
        final JSONObject body = new JSONObject();
        body.put("ids", buildIds());
        body.put("rqs", rqs);

        // The body object is fixed here, and encodeBody serializes it again on each call.
        return new RequestBody()
        {
            @Override
            public byte[] encodeBody()
            {
                return Strings.toBytes(body.toString());
            }

            @Override
            public String getContentType()
            {
                return "application/json";
            }

            @Override
            public Object getBody()
            {
                return body;
            }
        };
    }

    /**
     * The install, session and device identifiers
     */
    private JSONObject buildIds() throws JSONException
    {
        JSONObject ids = new JSONObject();
        // Falls back to an InstallInfo built from the context when Batch has none yet.
        InstallInfo installInfo = Batch.getInstallInfo() != null ? Batch.getInstallInfo() : new InstallInfo(context);
        ids.put("installId", installInfo.getInstallId());
        ids.put("sessionId", Batch.getSessionID());
        // The advertising id is added only when Batch.shouldUseAdvertisingID allows it and the id
        // is already ready; otherwise the key is absent.
        if (Batch.shouldUseAdvertisingID() && AdvertisingID.getInstance(context).isReady()) {
            ids.put("advertisingId", AdvertisingID.getInstance(context).getAdvertisingId());
        }
        if (Batch.shouldUseAndroidID()) {
            ids.put("androidId", DeviceInfo.getFallbackId(context));
        }
        return ids;
    }

    /**
     * Send the requests
     *
     * @return the JSON reply
     */
    protected JSONObject executeRequest() throws WebserviceError
    {
        // This call is outside the try, so a WebserviceError thrown here reaches the caller
        // unchanged.
        byte[] data = executeRawRequest();
        try {
            JSONObject reply = (JSONObject) getResponseHandler().handleResponse(data);
            if (reply == null) {
                throw new JSONException("Reply is not JSON");
            }
            return reply;
        } catch (Exception e) {
            throw new WebserviceError(WebserviceError.Reason.UNEXPECTED_ERROR, e);
        }
    }

    /**
     * Read each part of the reply into the model of its request's type
     */
    protected void parseResponse(JSONObject response) throws JSONException
    {
        // Throws JSONException when the reply has no rsps array.
        JSONArray rsps = response.getJSONArray("rsps");
        for (int i = 0; i < rsps.length(); i++) {
            JSONObject part = rsps.getJSONObject(i);
            // A part whose id matches no sent request is skipped, and so is every part when
            // getPostBody never ran.
            Request request = requests == null ? null : requests.get(part.optString("id"));
            if (request != null) {
                responses.put(request.getResponseType(), buildResponse(request.getResponseType(), part));
            }
        }
    }

    private Object buildResponse(ResponseType type, JSONObject part) throws JSONException
    {
        switch (type) {
            case PLACEMENT:
                return new AdsWebservice(context, part);
            case CODE:
                return new CodeResponse(context, part);
            case CONDITIONAL_CODE:
                return new CodeConditionalResponse(context, part);
            case CONDITIONAL:
                return new ConditionalResponse(context, part);
            case RESTORE:
                return new RestoreResponseModel(context, part);
            // Types without a model here, such as START, keep the raw JSONObject part, which is
            // what StartWebservice reads back.
            default:
                return part;
        }
    }

    /**
     * @return the part of the reply for that type, or null
     */
    protected <T> T getResponseFor(Class<T> clazz, ResponseType type)
    {
        Object response = responses.get(type);
        // Returns null when no part of that type was parsed or when it isn't of the asked class;
        // for example, asking JSONObject for PLACEMENT gives null, since that part is stored as
        // AdsWebservice.
        return clazz.isInstance(response) ? clazz.cast(response) : null;
    }
}
