/*
 * Rebuilds a scheduled notification from the alarm intent that fires this receiver and posts it.
 * The intent yields the notification data and a tag, the notification is built against the
 * context, and it is shown under that tag.
 */
package com.batch.android;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.batch.android.annotation.Keep;
import com.batch.android.module.notification.AlarmNotification;

/**
 * Inner broadcast receiver
 */
@Keep
public class AlarmNotificationBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        if( intent == null || context == null )
        {
            return;
        }

        AlarmNotification alarmNotification = AlarmNotification.fromIntent( intent );
        String alarmTag = AlarmNotification.getTagFromIntent( intent );

        if( alarmNotification == null )
        {
            return;
        }

        // A null build result ends the work here, with nothing shown.
        Notification notification = alarmNotification.buildNotification( context );
        if( notification != null )
        {
            alarmNotification.display( context, alarmTag, notification );
        }
    }
}
