/*
 * Runs as an intent service that receives nearby-beacon sightings from Google Play services and
 * turns matching ones into tracked events. A single static GoogleApiClient with the Nearby
 * Messages API is shared by every instance: getGoogleApiClient builds and connects it, onCreate
 * connects it and onDestroy disconnects it, each only when Play services report a compatible
 * status. Each delivered intent is unpacked by Nearby, and found messages are matched against the
 * beacon filters held by PlayServicesAvailability. Every matching filter id is both tracked as a
 * _GEOFENCE_ENTER event and dispatched as a BeaconEvent.
 */
package com.batch.android;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.batch.android.annotation.Keep;
import com.batch.android.e.Logger;
import com.batch.android.module.location.beacon.BeaconFilter;
import com.batch.android.module.location.beacon.EddystoneFilter;
import com.batch.android.module.location.beacon.IBeaconFilter;
import com.batch.android.module.location.beacon.PlayServicesAvailability;
import com.batch.android.module.location.BeaconServiceHelper;
import com.batch.android.module.event.BeaconEvent;
import com.batch.android.ads2.EventManager;
import com.batch.android.runtime.TaskDispatcher;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.EddystoneUid;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Keep
public class BeaconIntentService extends IntentService {

    /**
     * Static so that the client built from an activity in getGoogleApiClient is the same one the
     * service connects and disconnects. It stays null until that method has run once, and until
     * then the lifecycle methods leave it alone.
     */
    private static GoogleApiClient googleApiClient;
    private static final String TAG = "BeaconIS";

    public BeaconIntentService() {
        // TAG names the worker thread that runs onHandleIntent.
        super(TAG);
    }

    private void connectClient(Context context, GoogleApiClient client) {
        PlayServicesAvailability.Status playServicesStatus = PlayServicesAvailability.getInstance().checkAvailability(context);

        // Connecting is skipped when Play services are not compatible or no client exists, so the
        // service still starts without them.
        if (playServicesStatus != PlayServicesAvailability.Status.COMPATIBLE || client == null) {
            return;
        }

        client.connect();
    }

    private void disconnectClient(Context context, GoogleApiClient client) {
        PlayServicesAvailability.Status playServicesStatus = PlayServicesAvailability.getInstance().checkAvailability(context);

        // Disconnect is only attempted on a connected client, so a client that never connected or
        // has already dropped is left as it is.
        if (playServicesStatus != PlayServicesAvailability.Status.COMPATIBLE || client == null || !client.isConnected()) {
            return;
        }

        client.disconnect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the service with the SDK before the shared client is connected; onDestroy
        // undoes both steps in the reverse order.
        Batch.onServiceCreate(this, false);
        if (BeaconIntentService.googleApiClient != null) {
            this.connectClient(this, BeaconIntentService.googleApiClient);
        }
    }

    @Override
    public void onDestroy() {

        if (BeaconIntentService.googleApiClient != null) {
            this.disconnectClient(this, BeaconIntentService.googleApiClient);
        }
        Batch.onServiceDestroy(this);
        super.onDestroy();
    }

    /**
     * The client is built only once, from the application context of the first activity passed in,
     * so that it holds no activity. Later activities do not change it. This can block the calling
     * thread for up to 5 seconds, and the returned client may still be disconnected if that time
     * runs out.
     */
    public static GoogleApiClient getGoogleApiClient(Activity activity) {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(activity.getApplicationContext()).
                    addApi(Nearby.MESSAGES_API, new MessagesOptions
                            .Builder()
                            .setPermissions(2)
                            .build()).
                            addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle bundle) {
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                }
                            }).build();
        }

        if (!googleApiClient.isConnected()) {
            googleApiClient.blockingConnect(5, TimeUnit.SECONDS);
        }

        return googleApiClient;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            // Nearby decodes the intent and calls back: a found message goes to the filter
            // matching, and a lost one is only logged. Any exception, including one from matching
            // or tracking, is caught and logged here rather than thrown out of the service.
            Nearby.Messages.handleIntent(intent, new MessageListener() {
                @Override
                public void onFound(Message message) {
                    handleMessageReception(message);
                }

                @Override
                public void onLost(Message message) {
                    Logger.warning(false, "Lost message via PendingIntent: " + message);
                }
            });
        }
        catch (Exception e) {
            Logger.error("Could not handle beacon", e);
        }
    }

    @VisibleForTesting
    public void handleMessageReception(Message message) {
        // Filters come from the PlayServicesAvailability singleton. When they are missing, a
        // refresh is tried only if BeaconServiceHelper says one is due, and the message is dropped
        // if the filters are still missing afterwards.
        List<BeaconFilter> beaconFilters = PlayServicesAvailability.getInstance().getBeaconFilters();

        if (beaconFilters == null) {
            if (BeaconServiceHelper.needsRefresh(getApplicationContext())) {
                BeaconServiceHelper.refresh(getApplicationContext());
                beaconFilters = PlayServicesAvailability.getInstance().getBeaconFilters();
                if (beaconFilters == null) {
                    return;
                }
            }
            else {
                return;
            }
        }

        // Find matching filters
        List<String> matchingBeaconIds = new ArrayList<>();

        // Only iBeacon and Eddystone UID messages are matched; any other type leaves the list
        // empty and nothing is reported.
        if ("__i_beacon_id".equals(message.getType())) {
            IBeaconId iBeaconId = IBeaconId.from(message);

            String messageUuid = iBeaconId.getProximityUuid().toString();
            short messageMajor = iBeaconId.getMajor();
            short messageMinor = iBeaconId.getMinor();

            for (BeaconFilter beaconFilter : beaconFilters) {
                if (beaconFilter instanceof IBeaconFilter) {
                    IBeaconFilter filter = (IBeaconFilter)beaconFilter;

                    if (messageUuid.equals(filter.getUuid())) {
                        // A filter with no major matches every major and minor of its UUID, and
                        // its minor is then ignored. With a major set, the minor narrows the match
                        // only when present. For example, a filter with UUID U, major 5 and no
                        // minor matches U/5/9 and U/5/1 but not U/6/9.
                        if (filter.getMajor() == null
                                || (filter.getMajor().equals(messageMajor)
                                && (filter.getMinor() == null || filter.getMinor().equals(messageMinor))))
                        {
                            matchingBeaconIds.add(beaconFilter.getId());
                        }
                    }
                }
            }
        }
        else if ("__eddystone_uid".equals(message.getType())) {
            EddystoneUid uid = EddystoneUid.from(message);

            String messageNamespace = uid.getNamespace();
            String messageInstance = uid.getInstance();

            for (BeaconFilter beaconFilter : beaconFilters) {
                if (beaconFilter instanceof EddystoneFilter) {
                    EddystoneFilter filter = (EddystoneFilter)beaconFilter;

                    if (messageNamespace.equals(filter.getNamespace())) {
                        // An Eddystone filter without an instance matches every beacon in its
                        // namespace.
                        if (filter.getInstance() == null || filter.getInstance().equals(messageInstance)) {
                            matchingBeaconIds.add(beaconFilter.getId());
                        }
                    }
                }
            }
        }

        // Finally report these matching ids and their types
        for (String matchingId : matchingBeaconIds) {
            // Several filters may share an id or match the same message, so the list can hold
            // duplicates and each entry is reported separately; null ids are skipped.
            if (matchingId != null) {
                Map<String, String> eventDatas = new HashMap<>();
                Map<String, String> jsonEventDatas = new HashMap<>();

                eventDatas.put("id", matchingId);
                eventDatas.put("type", "beacon");

                // The tracked event carries a single data entry whose value is the JSON text of
                // the id and type, such as {"id":"f1","type":"beacon"}.
                jsonEventDatas.put("data", new JSONObject(eventDatas).toString());

                EventManager.getInstance().trackEvent("_GEOFENCE_ENTER", jsonEventDatas);

                TaskDispatcher.getInstance().dispatch(new BeaconEvent(matchingId));
            }
        }
    }
}
