package com.batch.android.handler;

/**
 * Turns the body of a webservice answer into its model
 */
public interface ResponseHandler<T>
{
    T handleResponse(byte[] response) throws Exception;
}
