package com.batch.android.webservice;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request of a webservice call, answered by the part of the reply that has its id
 */
public abstract class Request
{
    private Context context;

    private ResponseType type;

    private String id = UUID.randomUUID().toString();

    protected Request(Context context, ResponseType type)
    {
        if (context == null) {
            throw new NullPointerException("context==null");
        }
        if (type == null) {
            throw new NullPointerException("type==null");
        }
        this.context = context;
        this.type = type;
    }

    public Context getContext()
    {
        return context;
    }

    public ResponseType getResponseType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    /**
     * @return the request with its "id" and "type", subclasses add their data
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type.toString());
        return json;
    }
}
