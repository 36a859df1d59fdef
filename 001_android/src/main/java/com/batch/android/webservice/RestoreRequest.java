package com.batch.android.webservice;

import android.content.Context;

/**
 * Asks what this install unlocked, the install id is in the call's ids
 */
public class RestoreRequest extends Request
{
    public RestoreRequest(Context context)
    {
        super(context, ResponseType.RESTORE);
    }
}
