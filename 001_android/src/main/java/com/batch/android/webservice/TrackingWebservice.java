/*
 * Builds the JSON body of a tracking request: the parent Request's JSON plus an "evts" object
 * holding the serialized events. The constructor throws NullPointerException for a null or empty
 * list and copies the list it is given. In toJson, each event becomes an object with id, date,
 * name, params and ts, plus sDate and session when they are set. The objects are split into "new"
 * and "old" arrays by isNew().
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.e.Webservice;
import com.batch.android.event.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingWebservice extends Request
{
    //===========================================
    // Fields
    //===========================================

    /**
     * Events
     */
    private List<Event> events;

    //===========================================
    // Constructors
    //===========================================

    /**
     * Tracking Webservice
     * @param context
     * @param events
     */
    public TrackingWebservice(Context context, List<Event> events)
    {
        // Tags the request as TRACKING for the parent Request.
        super(context, ResponseType.TRACKING);
        if (events != null && !events.isEmpty())
        {
            this.events = new ArrayList<>(events);
        }
        else
        {
            throw new NullPointerException("Empty events");
        }
    }

    //===========================================
    // Overrides
    //===========================================

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();

        JSONObject evts = new JSONObject();

        JSONArray newEvts = new JSONArray();
        JSONArray oldEvts = new JSONArray();

        // Events are serialized in list order, and each array keeps that order.
        Iterator<Event> it = events.iterator();

        while (it.hasNext())
        {
            Event e = it.next();

            JSONObject evt = new JSONObject();

            Calendar cal = Calendar.getInstance(e.getTimeZone());
            cal.setTime(e.getTime());

            evt.put("id", e.getId());
            evt.put("date", Webservice.formatDate(cal.getTime()));
            evt.put("name", e.getName());

            if (e.getStartDate() != null) {
                evt.put("sDate", Webservice.formatDate(e.getStartDate()));
            }

            // Null params are sent as JSON null
            String params = e.getParams();
            // Non-null params must parse as a JSON object. Otherwise JSONException ends toJson.
            evt.put("params", params == null ? JSONObject.NULL : new JSONObject(params));

            String sid = e.getSession();
            if (sid != null) {
                evt.put("session", sid);
            }
            
            // Events with isNew() true, never sent before, are put in "new" and the others in "old".
            if (e.isNew()) {
                // The array keeps a reference to evt, not a snapshot, so "ts" added after this
                // still appears in the output.
                newEvts.put(evt);
            } else {
                oldEvts.put(evt);
            }

            evt.put("ts", e.getTimestamp());

        }

        // Empty arrays are omitted, so "evts" holds "new", "old" or both, never neither.
        if (newEvts.length() > 0) {
            evts.put("new", newEvts );
        }

        if (oldEvts.length() > 0) {
            evts.put("old", oldEvts);
        }

        json.put("evts", evts);

        return json;
    }
}
