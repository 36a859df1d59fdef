/*
 * Returns the raw webservice bytes as JSON, as produced by ResponseParser.toJson.
 */
package com.batch.android.core;

import com.batch.android.handler.ResponseHandler;

import org.json.JSONObject;

/**
 * Reads a webservice answer as JSON
 */
public final class JSONResponseHandler implements ResponseHandler<JSONObject>
{
    @Override
    public JSONObject handleResponse(byte[] response)
    {
        // The parser's result is returned unchanged.
        return ResponseParser.toJson(response);
    }
}
