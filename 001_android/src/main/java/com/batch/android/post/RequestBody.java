package com.batch.android.post;

/**
 * The body of a POST request
 */
public interface RequestBody
{
    byte[] encodeBody();

    String getContentType();

    Object getBody();
}
