/*
 * Stand-in for the Play Services nearby library (a device service): receives found and lost
 * messages.
 */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener
{
    public abstract void onFound(Message message);

    public abstract void onLost(Message message);
}
