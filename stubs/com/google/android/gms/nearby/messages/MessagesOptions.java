/*
 * Stand-in for the Play Services nearby library (a device service): options of the messages API.
 */
package com.google.android.gms.nearby.messages;

public class MessagesOptions
{
    public static class Builder
    {
        public Builder setPermissions(int permissions)
        {
            return this;
        }

        public MessagesOptions build()
        {
            return new MessagesOptions();
        }
    }
}
