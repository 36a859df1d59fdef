/*
 * Turns a raw response body into text and then into a JSONObject: null input throws
 * NullPointerException, and any failure during conversion is logged as a warning and returns null.
 */
package com.batch.android.core;

import com.batch.android.e.Logger;

import org.json.JSONObject;

final class ResponseParser
{
    /**
     * Converts the given payload to JSON
     */
    protected static JSONObject toJson(byte[] payload)
    {
        // Null is rejected before the try block, so it reaches the caller as an exception instead
        // of becoming a null result.
        if (payload == null) {
            throw new NullPointerException("Null content");
        }

        try {
            return new JSONObject(toText(payload));
        } catch (Exception e) {
            Logger.warning("Error while casting response to json", e);
            return null;
        }
    }

    /**
     * Converts the given payload to text
     */
    protected static String toText(byte[] payload)
    {
        if (payload == null) {
            throw new NullPointerException("Null content");
        }

        try {
            return Strings.fromBytes(payload);
        } catch (Exception e) {
            Logger.warning("Error while casting response to string", e);
            return null;
        }
    }
}
