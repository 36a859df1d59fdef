package com.batch.android.e;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * MD5 hashes and permission checks
 */
public final class Md5
{
    /**
     * @return the lower case hex MD5 of the data
     */
    public static String hash(byte[] data)
    {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            Logger.error("Error while hashing", e);
            return null;
        }
    }

    /**
     * @return true if the app holds the permission
     */
    public static boolean hasPermission(String permission, Context context)
    {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
