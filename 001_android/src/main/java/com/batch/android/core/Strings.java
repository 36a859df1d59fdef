/*
 * Converts between text and bytes with UTF-8 fixed, so the result never depends on the device's
 * default charset.
 */
package com.batch.android.core;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversions between text and bytes
 */
public final class Strings
{
    public static byte[] toBytes(String text)
    {
        // A null text throws NullPointerException.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
