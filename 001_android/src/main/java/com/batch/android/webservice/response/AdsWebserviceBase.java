/*
 * Checks only that the context, response type and payload it is built with are all set, throwing
 * NullPointerException that names the first one missing; it keeps none of them, so subclasses
 * store what they need themselves.
 */
package com.batch.android.webservice.response;

import android.content.Context;

import com.batch.android.webservice.ResponseType;

import org.json.JSONObject;

/**
 * Base of the models built from a part of a webservice reply
 */
public abstract class AdsWebserviceBase
{
    public AdsWebserviceBase(Context context, ResponseType type, JSONObject payload)
    {
        if (context == null) {
            throw new NullPointerException("context==null");
        }
        if (type == null) {
            throw new NullPointerException("type==null");
        }
        if (payload == null) {
            throw new NullPointerException("payload==null");
        }
    }
}
