/*
 * Carries one message (tag, title, body) from scheduling to display. schedule packs the three
 * values as extras into a broadcast intent for AlarmNotificationBroadcastReceiver and sets a
 * wake-up alarm. When the alarm fires, fromIntent and getTagFromIntent read the values back,
 * buildNotification turns them into a Notification, and display posts it under the tag. The extra
 * keys are shared by the writing and reading sides, so they must stay in step.
 */
package com.batch.android.module.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.batch.android.AlarmNotificationBroadcastReceiver;

/**
 * A notification shown at a date: the alarm reaches {@link AlarmNotificationBroadcastReceiver}
 * with the notification in its intent, which displays it under its tag
 */
public class AlarmNotification
{
    /**
     * Alarms already set hold extras under these keys, so renaming a key makes fromIntent return
     * null for them.
     */
    private static final String EXTRA_TAG = "com.batch.android.alarm.tag";

    private static final String EXTRA_TITLE = "com.batch.android.alarm.title";

    private static final String EXTRA_BODY = "com.batch.android.alarm.body";

    /**
     * Channel used from Android O on; creating a channel again with the same id does not add a
     * second channel, so buildNotification can create it every time.
     */
    private static final String CHANNEL_ID = "batch_messages";

    /**
     * Every notification uses id 0, so only the tag tells them apart: posting again with the same
     * tag replaces the notification already shown.
     */
    private static final int NOTIFICATION_ID = 0;

    private final String tag;

    private final String title;

    private final String body;

    public AlarmNotification(String tag, String title, String body)
    {
        this.tag = tag;
        this.title = title;
        this.body = body;
    }

    /**
     * @return the notification of an alarm intent, null if it holds none
     */
    public static AlarmNotification fromIntent(Intent intent)
    {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        // Title and body are both required, but a missing tag is allowed and stays null; an intent
        // with a title and no body gives null.
        return title == null || body == null ? null : new AlarmNotification(getTagFromIntent(intent), title, body);
    }

    public static String getTagFromIntent(Intent intent)
    {
        return intent.getStringExtra(EXTRA_TAG);
    }

    /**
     * Set an alarm that displays this notification at the date (ms since epoch)
     */
    public void schedule(Context context, long date)
    {
        Intent intent = new Intent(context, AlarmNotificationBroadcastReceiver.class)
                .putExtra(EXTRA_TAG, tag).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_BODY, body);
        // The request code is the tag's hash code. With FLAG_UPDATE_CURRENT, scheduling the same
        // tag again reuses the pending intent with the new extras, and set then replaces that
        // tag's earlier alarm instead of adding one. A null tag throws here. RTC_WAKEUP means date
        // is wall-clock time and the device wakes for it.
        PendingIntent operation = PendingIntent.getBroadcast(context, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, date, operation);
    }

    /**
     * @return the notification, opening the app when touched
     */
    @SuppressWarnings("deprecation")
    public Notification buildNotification(Context context)
    {
        Notification.Builder builder;
        // From Android O a notification needs a channel, so the channel is created before the
        // builder that names it. Older versions use the channel-less constructor that the
        // deprecation suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // An app with no icon reports 0, which is not a usable resource, so the platform's info
        // icon is used instead.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(body).setAutoCancel(true);
        // Touching the notification opens the app's launch activity; if the package has no launch
        // intent, no content intent is set.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Posts under the tag passed in, not this object's field, so a caller can pass the value read
     * by getTagFromIntent.
     */
    public void display(Context context, String tag, Notification notification)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, NOTIFICATION_ID, notification);
    }
}
