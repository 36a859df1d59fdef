/*
 * Stand-in for the Play Services nearby library (a device service): beacon messages the device
 * delivers to the app in an intent, here a Message in the EXTRA_MESSAGE extra.
 */
package com.google.android.gms.nearby;

import android.content.Intent;

import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

public final class Nearby
{
    public static final Object MESSAGES_API = "Nearby.MESSAGES_API";

    public static final String EXTRA_MESSAGE = "com.google.android.gms.nearby.messages.EXTRA_MESSAGE";

    public static final MessagesApi Messages = new MessagesApi();

    public static final class MessagesApi
    {
        /**
         * Hand the message found in the intent, if any, to the listener
         */
        public void handleIntent(Intent intent, MessageListener listener)
        {
            Message message = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
            if (message != null) {
                listener.onFound(message);
            }
        }
    }
}
