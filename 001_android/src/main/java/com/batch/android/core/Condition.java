package com.batch.android.core;

import org.json.JSONObject;

/**
 * A condition the server gave, sent back to it to be checked
 */
public final class Condition
{
    private final JSONObject json;

    public Condition(JSONObject json)
    {
        this.json = json;
    }

    public JSONObject toJson()
    {
        return json;
    }
}
