/*
 * Stand-in for the Play Services nearby library (a device service): an Eddystone UID read from a
 * message's content (10 bytes of namespace, then 6 of instance), as lowercase hex.
 */
package com.google.android.gms.nearby.messages;

public class EddystoneUid
{
    private final String hex;

    private EddystoneUid(String hex)
    {
        this.hex = hex;
    }

    public static EddystoneUid from(Message message)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : message.getContent()) {
            hex.append(String.format("%02x", b));
        }
        return new EddystoneUid(hex.toString());
    }

    public String getNamespace()
    {
        return hex.substring(0, 20);
    }

    public String getInstance()
    {
        return hex.substring(20, 32);
    }
}
