/*
 * Stand-in for the Play Services nearby library (a device service): a message of a type with its
 * content bytes.
 */
package com.google.android.gms.nearby.messages;

import java.io.Serializable;

public class Message implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] content;

    private final String type;

    public Message(byte[] content, String type)
    {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent()
    {
        return content;
    }

    public String getType()
    {
        return type;
    }
}
