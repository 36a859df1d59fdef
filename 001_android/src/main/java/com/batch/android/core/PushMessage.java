package com.batch.android.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A push sent by the SDK's server, built from its data
 */
public final class PushMessage
{
    private final JSONObject payload;

    public PushMessage(JSONObject payload)
    {
        if (payload == null) {
            throw new NullPointerException("payload==null");
        }
        this.payload = payload;
    }

    /**
     * @return the push data as a map
     */
    public Map<String, Object> getPayload()
    {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, payload.opt(key));
        }
        return map;
    }
}
