/*
 * Redeems a code on its own, typed CODE, by adding "code" and "force" to the id and type that
 * Request.toJson writes.
 */
package com.batch.android.webservice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems a code: {"code", "force"}
 */
public class UnlockCodeRequest extends Request
{
    private final String code;

    private final boolean forceUnlock;

    public UnlockCodeRequest(Context context, String code, boolean forceUnlock)
    {
        super(context, ResponseType.CODE);
        this.code = code;
        this.forceUnlock = forceUnlock;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // With a null code, put removes the key, so only "force" is added.
        return super.toJson().put("code", code).put("force", forceUnlock);
    }
}
