/*
 * Singleton push module. When started, it gets a push token inside a runnable handed to
 * LifecycleManager.run, either from a registrar class named in manifest meta-data or from GCM with
 * the sender id, and saves it in the configuration. A received push is displayed unless manual
 * display is on. Display builds a notification from the push's title and alert extras, the
 * configured types, icons and colour, and sets a content intent that opens the app with the SDK
 * data copied in. The id of each displayed notification comes from the hash of that data and is
 * remembered, so dismissNotifications can cancel those notifications later.
 */
package com.batch.android.ads2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.batch.android.e.ConfigManager;
import com.batch.android.e.Logger;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.push.PushRegistrationRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The push module: registers for push and displays the pushes
 */
public final class PushManager extends BaseModule
{
    /**
     * The extra holding the SDK's data in a push
     */
    private static final String BATCH_DATA = "com.batch";

    /**
     * The manifest meta-data naming a {@link PushRegistrationRegistrar} used instead of GCM
     */
    private static final String REGISTRAR_KEY = "com.batch.android.push.registrar";

    /**
     * Base of the channel id. displayNotification appends the defaults bitmask, which gives one
     * channel for each combination of types.
     */
    private static final String CHANNEL_ID = "batch_push";

    private static final PushManager instance = new PushManager();

    /**
     * Volatile because setters and the start runnable may write these fields on one thread while
     * others read them.
     */
    private volatile String senderId;

    private volatile String token;

    /**
     * Zero means the app's own icon is used.
     */
    private int smallIconId;

    private Bitmap largeIcon;

    /**
     * Every type is on until setNotificationsType replaces the set.
     */
    private EnumSet<PushNotificationType> notificationsType = EnumSet.allOf(PushNotificationType.class);

    /**
     * Null means no colour is applied.
     */
    private Integer color;

    private volatile boolean manualDisplay;

    /**
     * Guarded by synchronizing on this set, and that lock also covers context.
     */
    private final Set<Integer> displayedIds = new HashSet<>();

    /**
     * Application context saved on the last displayed push. dismissNotifications needs it, and it
     * stays null until a push has been shown.
     */
    private Context context;

    private PushManager()
    {
    }

    public static PushManager getInstance()
    {
        return instance;
    }

    public void setGCMSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    public void setSmallIconResourceId(int iconId)
    {
        smallIconId = iconId;
    }

    public void setLargeIcon(Bitmap largeIcon)
    {
        this.largeIcon = largeIcon;
    }

    public void setNotificationsType(EnumSet<PushNotificationType> notificationsType)
    {
        // Copied, so later changes to the caller's set do not reach this module. A null argument
        // throws.
        this.notificationsType = EnumSet.copyOf(notificationsType);
    }

    public void setNotificationsColor(int argbColor)
    {
        color = argbColor;
    }

    public void setManualDisplay(boolean manualDisplay)
    {
        this.manualDisplay = manualDisplay;
    }

    /**
     * A push arrived: display it unless the app displays them itself
     */
    public void onPushReceived(Context c, Intent pushIntent)
    {
        // With manual display on, nothing is shown here, and the app may call displayNotification
        // itself.
        if (!manualDisplay) {
            displayNotification(c, pushIntent);
        }
    }

    /**
     * Show a notification for a push that should be displayed; its content intent opens the app
     * with the push's data
     */
    public void displayNotification(Context c, Intent pushIntent)
    {
        // This check ensures the push carries the SDK data extra, which notificationId requires.
        if (!shouldDisplayPush(c, pushIntent)) {
            Logger.debug("Not a Batch push to display");
            return;
        }

        // The launch intent is null when the app has no launcher activity, so a MAIN intent
        // limited to the package is used instead.
        Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (open == null) {
            open = new Intent(Intent.ACTION_MAIN).setPackage(c.getPackageName());
        }
        appendBatchData(open, pushIntent);

        // Builds a bitmask of the chosen types. Example: SOUND and LIGHTS give DEFAULT_SOUND |
        // DEFAULT_LIGHTS = 1 | 4 = 5, and the channel id ends in "_5".
        int defaults = 0;
        if (notificationsType.contains(PushNotificationType.SOUND)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (notificationsType.contains(PushNotificationType.VIBRATE)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (notificationsType.contains(PushNotificationType.LIGHTS)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From SDK 26 the channel plays the types, and can't change once created: one channel
            // for each combination
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID + "_" + defaults, "Push", NotificationManager.IMPORTANCE_DEFAULT);
            // A new channel has the default sound, so the sound must be cleared when the bitmask
            // lacks it.
            if ((defaults & Notification.DEFAULT_SOUND) == 0) {
                channel.setSound(null, null);
            }
            channel.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0);
            channel.enableLights((defaults & Notification.DEFAULT_LIGHTS) != 0);
            // This runs on every display, and the same combination of types always maps to the
            // same channel id.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(c, channel.getId());
        } else {
            // Before API 26 the types act through setDefaults on the builder.
            builder = new Notification.Builder(c);
        }

        // The same SDK data gives the same id, so a repeated push replaces its earlier
        // notification. With FLAG_UPDATE_CURRENT, the pending intent under that request code also
        // gets the new extras.
        int id = notificationId(pushIntent);
        builder.setContentTitle(pushIntent.getStringExtra(Batch.Push.TITLE_KEY))
                .setContentText(pushIntent.getStringExtra(Batch.Push.ALERT_KEY))
                .setSmallIcon(smallIconId != 0 ? smallIconId : c.getApplicationInfo().icon)
                .setLargeIcon(largeIcon)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // setColor exists only from API 21.
        if (color != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(color);
        }

        manager.notify(id, builder.build());
        onNotificationDisplayed(c, pushIntent);
    }

    /**
     * @return true for a Batch push with a message, while notifications are alerts
     */
    public boolean shouldDisplayPush(Context c, Intent pushIntent)
    {
        // All three must hold: the push carries SDK data, it has an alert text, and the ALERT type
        // is enabled.
        return isBatchPush(pushIntent)
                && pushIntent.getStringExtra(Batch.Push.ALERT_KEY) != null
                && notificationsType.contains(PushNotificationType.ALERT);
    }

    /**
     * Keep the displayed push's notification id, for dismissNotifications
     */
    public void onNotificationDisplayed(Context c, Intent pushIntent)
    {
        // Only pushes carrying SDK data are recorded, since notificationId reads that data.
        if (isBatchPush(pushIntent)) {
            synchronized (displayedIds) {
                // The application context is kept, not the caller's, so no activity is held.
                context = c.getApplicationContext();
                displayedIds.add(notificationId(pushIntent));
            }
        }
    }

    /**
     * @return true when the intent carries parseable Batch data
     */
    public boolean isBatchPush(Intent intent)
    {
        // A null intent or a missing extra both give false.
        String data = intent != null ? intent.getStringExtra(BATCH_DATA) : null;
        if (data == null) {
            return false;
        }
        try {
            // The data is only checked to parse as a JSON object, and the parsed result is
            // discarded. Malformed text is caught and gives false.
            new JSONObject(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copy the Batch data of the received intent to the intent of the app's notification
     *
     * @param pushIntent the intent that gets the data
     * @param originalIntent the intent the push arrived with
     */
    public void appendBatchData(Intent pushIntent, Intent originalIntent)
    {
        if (isBatchPush(originalIntent)) {
            // The raw string is copied as is.
            pushIntent.putExtra(BATCH_DATA, originalIntent.getStringExtra(BATCH_DATA));
        }
    }

    /**
     * Remove the notifications displayed for Batch pushes
     */
    public void dismissNotifications()
    {
        synchronized (displayedIds) {
            // If no push has been displayed yet, there is no context and nothing is cancelled, but
            // the ids are still cleared.
            if (context != null) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                for (int id : displayedIds) {
                    manager.cancel(id);
                }
            }
            displayedIds.clear();
        }
    }

    private static int notificationId(Intent pushIntent)
    {
        // The caller must have checked isBatchPush, or the extra is null and this throws. Distinct
        // data strings can share a hashCode and so share an id.
        return pushIntent.getStringExtra(BATCH_DATA).hashCode();
    }

    /**
     * Get the token, from the plug-in the manifest names if any, else from GCM
     */
    private String fetchToken(Context c) throws Exception
    {
        // Throws if the package is not found. The exception reaches start's catch.
        Bundle metaData = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // metaData is null when the app declares none.
        String registrar = metaData != null ? metaData.getString(REGISTRAR_KEY) : null;
        if (registrar != null) {
            // The named class is created through its no-argument constructor, and its provider
            // supplies the id. Any failure propagates to start's catch.
            return ((PushRegistrationRegistrar) Class.forName(registrar).newInstance()).getPushRegistrationProvider(c).getRegistrationID();
        }
        // With neither a registrar nor a sender id this returns null. GCM's register blocks until
        // it gets a reply.
        return senderId != null ? GoogleCloudMessaging.getInstance(c).register(senderId) : null;
    }

    //region Module interface

    @Override
    public void start()
    {
        // The context is read when start is called and captured for the runnable.
        final Context c = LifecycleManager.getInstance().getContext();
        LifecycleManager.getInstance().run(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    String newToken = fetchToken(c);
                    // A null result leaves the previous token and status unchanged.
                    if (newToken != null) {
                        token = newToken;
                        ConfigManager.getInstance(c).set("push.token", newToken, true);
                    }
                } catch (Exception e) {
                    // A failure is only logged, so getStatus stays 0 if no token was ever
                    // obtained.
                    Logger.error("Error while registering for push", e);
                }
            }
        });
    }

    @Override
    public String getName()
    {
        return "push";
    }

    @Override
    public int getStatus()
    {
        // 1 once a token has been obtained, otherwise 0.
        return token != null ? 1 : 0;
    }

    //endregion
}
