package com.batch.android.local.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the server holds for the device, to show at its date, with the context it was
 * received in
 */
public class ReceivedMessage
{
    private final Context context;

    private final String id;

    private final String title;

    private final String body;

    private final long date;

    /**
     * @param json {id, title, body, date (ms since epoch)}
     */
    public ReceivedMessage(Context context, JSONObject json) throws JSONException
    {
        this.context = context;
        id = json.getString("id");
        title = json.getString("title");
        body = json.getString("body");
        date = json.getLong("date");
    }

    public Context getContext()
    {
        return context;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBody()
    {
        return body;
    }

    public long getDate()
    {
        return date;
    }
}
