/*
 * Builds the JSON body of an impression request: the parent Request's JSON plus an "evts" object.
 * The constructor rejects a null or empty event list with NullPointerException and keeps its own
 * copy of the list. toJson turns each event into an object with id, date, name, optional sDate,
 * params, optional session and ts. It then sorts these objects into "new" and "old" arrays by
 * isNew().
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

public class ImpressionWebservice extends Request {
    //===========================================
    // Fields
    //===========================================

    /**
     * Events
     */
    private List<? extends Event> events;

    //===========================================
    // Constructors
    //===========================================

    /**
     * Impression Webservice
     *
     * @param context
     * @param events
     */
    public ImpressionWebservice(Context context, List<? extends Event> events) {
        // Tags the request as IMPRESSION for the parent Request.
        super(context, ResponseType.IMPRESSION);
        if (events != null && !events.isEmpty()) {
            this.events = new ArrayList<>(events);
        } else {
            throw new NullPointerException("Empty events");
        }
    }

    //===========================================
    // Overrides
    //===========================================

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        JSONObject evts = new JSONObject();

        JSONArray newEvts = new JSONArray();
        JSONArray oldEvts = new JSONArray();

        Iterator<? extends Event> it = events.iterator();

        while (it.hasNext()) {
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
            // new JSONObject(params) throws JSONException if params is not valid JSON object text,
            // and that aborts the whole toJson call.
            evt.put("params", params == null ? JSONObject.NULL : new JSONObject(params));

            String sid = e.getSession();
            if (sid != null) {
                evt.put("session", sid);
            }

            // Events where isNew() is true, never sent before, go to "new" and the rest to "old".
            if (e.isNew()) {
                // The array holds a reference to evt, so the "ts" key added below still shows up
                // in the serialized array.
                newEvts.put(evt);
            } else {
                oldEvts.put(evt);
            }

            evt.put("ts", e.getTimestamp());

        }

        // An array with no events is left out. If every event is new, "evts" carries only "new".
        if (newEvts.length() > 0) {
            evts.put("new", newEvts);
        }

        if (oldEvts.length() > 0) {
            evts.put("old", oldEvts);
        }

        // "evts" never ends up empty, because the constructor guarantees at least one event.
        json.put("evts", evts);

        return json;
    }
}
