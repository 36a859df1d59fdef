/*
 * Receives geofence transitions from Google Play location services and reports them both as
 * tracked events and as dispatched SDK events. onHandleIntent decodes the intent, and
 * handleGeofencingEvent drops missing or errored events, builds one JSON payload from the
 * triggering location, then walks the triggering geofences. Ordinary geofences are each tracked as
 * _GEOFENCE_ENTER or _GEOFENCE_EXIT and collected into one GeofenceEnterEvent or
 * GeofenceExitEvent. The GLOBAL_REFRESH_GEOFENCE id instead triggers a _GEOFENCE_EXIT_META event
 * and hands the location to GeofenceLocationManager.
 */
package com.batch.android;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.batch.android.annotation.Keep;
import com.batch.android.e.Logger;
import com.batch.android.module.location.geofence.GeofenceErrors;
import com.batch.android.module.location.geofence.GeofenceLocationManager;
import com.batch.android.module.event.GeofenceEnterEvent;
import com.batch.android.module.event.GeofenceEvent;
import com.batch.android.module.event.GeofenceExitEvent;
import com.batch.android.ads2.EventManager;
import com.batch.android.runtime.TaskDispatcher;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Keep
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitionsIS";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with Batch.onServiceDestroy in onDestroy, which runs before the service's own
        // teardown.
        Batch.onServiceCreate(this, false);
    }

    @Override
    public void onDestroy() {
        Batch.onServiceDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            // Exceptions from decoding or handling, including a null triggering location reaching
            // buildEventData, are caught and logged here rather than thrown out of the service.
            handleGeofencingEvent(GeofencingEvent.fromIntent(intent));
        }
        catch (Exception e) {
            Logger.error("Could not handle geofence transition", e);
        }
    }

    @VisibleForTesting
    public void handleGeofencingEvent(GeofencingEvent geofenceEvent) {
        if (geofenceEvent == null) {
            Logger.error("GeofenceTransitionIntentService triggered but did not received a geofencing event");
            return;
        }

        // Handle errors
        if (geofenceEvent.hasError()) {
            Logger.error(GeofenceErrors.describe(geofenceEvent.getErrorCode()));
            return;
        }

        // Get the transition type.
        int transition = geofenceEvent.getGeofenceTransition();


        // Get the geofences that were triggered. A single event can trigger
        // multiple geofences.
        List<Geofence> triggeredGeofences = geofenceEvent.getTriggeringGeofences();

        // Build the event data from the triggering location.
        JSONObject jsonObject = new JSONObject(buildEventData(geofenceEvent));
        // One payload object serves every geofence of this event. Each put below replaces the
        // previous id and turns "type" from "geofence" into "zone", so the meta event built
        // afterwards also carries the id of the last ordinary geofence when there was one.
        if (triggeredGeofences != null && !triggeredGeofences.isEmpty()) {
            boolean globalGeofenceEvent = false;
            Set<String> batchEventGeofenceIds = new HashSet<>(triggeredGeofences.size());
            for (Geofence geofence : triggeredGeofences) {
                // The GLOBAL_REFRESH_GEOFENCE id only marks that the meta handling below must run;
                // it is never tracked or dispatched as a zone.
                if (!geofence.getRequestId().equals("GLOBAL_REFRESH_GEOFENCE")) {
                    batchEventGeofenceIds.add(geofence.getRequestId());

                    String event;
                    // Only an exit transition maps to _GEOFENCE_EXIT; enter, dwell and any other
                    // value are tracked as _GEOFENCE_ENTER.
                    switch (transition) {
                        case Geofence.GEOFENCE_TRANSITION_ENTER:
                            event = "_GEOFENCE_ENTER";
                            break;
                        case Geofence.GEOFENCE_TRANSITION_EXIT:
                            event = "_GEOFENCE_EXIT";
                            break;
                        default:
                            event = "_GEOFENCE_ENTER";
                            break;
                    }
                    try {
                        jsonObject.put("id", geofence.getRequestId());
                        jsonObject.put("type", "zone");
                    } catch (JSONException e) {
                        Logger.error("Cannot put geofence id in jsonEventDatas", e);
                    }

                    Map<String, String> jsonEventDatas = new HashMap<>();
                    jsonEventDatas.put("data", jsonObject.toString());

                    EventManager.getInstance().trackEvent(event.toUpperCase(Locale.US), jsonEventDatas);

                }
                else {
                    globalGeofenceEvent = true;
                }
            }

            // The ids are held in a set, so a repeated request id appears once in the dispatched
            // event, even though the loop above tracked it once per occurrence.
            if (!batchEventGeofenceIds.isEmpty()) {
                // handle enter/exit
                GeofenceEvent event;
                // This mapping differs from the tracking above: dwell counts as an enter, but any
                // value other than enter or dwell becomes an exit event.
                switch (transition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        event = new GeofenceEnterEvent(batchEventGeofenceIds, geofenceEvent.getTriggeringLocation());
                        break;
                    default:
                        event = new GeofenceExitEvent(batchEventGeofenceIds, geofenceEvent.getTriggeringLocation());
                        break;
                }

                TaskDispatcher.getInstance().dispatch(event);
            }

            // Runs after the ordinary geofences are handled, and only when the global geofence was
            // among the triggers.
            if (globalGeofenceEvent) {
                Map<String, String> jsonEventDatas = new HashMap<>();
                jsonEventDatas.put("data", jsonObject.toString());

                EventManager.getInstance().trackEvent("_GEOFENCE_EXIT_META".toUpperCase(Locale.US), jsonEventDatas);
                // Handle the global geofence exit event.
                GeofenceLocationManager.getInstance().handleLocation(this, geofenceEvent.getTriggeringLocation());
            }
        }
    }

    private Map<String, Object> buildEventData(GeofencingEvent geofenceEvent) {
        Location location = geofenceEvent.getTriggeringLocation();
        // Accuracy is clamped at zero, so a negative reading such as -3 is sent as 0.0.
        double accuracy = Math.max(0, location.getAccuracy());

        Map<String, Object> datas = new HashMap<>();
        datas.put("lat", location.getLatitude());
        datas.put("lng", location.getLongitude());
        datas.put("type", "geofence");
        datas.put("acc", accuracy);
        long time = location.getTime();
        // A time of zero or less is treated as unknown and leaves "date" out; otherwise the
        // millisecond value is stored as a double.
        if (time > 0) {
            datas.put("date", (double) time);
        }

        return datas;
    }
}
