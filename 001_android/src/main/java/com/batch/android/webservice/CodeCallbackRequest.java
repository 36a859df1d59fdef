/*
 * Sends the conditions attached to a code together with the code itself, typed CONDITIONAL_CODE
 * instead of CONDITIONAL; toJson adds "code" and "force" on top of the conditions array the parent
 * writes.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.core.Condition;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to check the conditions of a code: {"conditions": [...], "code", "force"}
 */
public class CodeCallbackRequest extends CallbackRequest
{
    private final String code;

    private final boolean forceUnlock;

    public CodeCallbackRequest(Context context, List<Condition> conditions, String code, boolean forceUnlock)
    {
        super(context, ResponseType.CONDITIONAL_CODE, conditions);
        this.code = code;
        this.forceUnlock = forceUnlock;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // JSONObject.put with a null value removes the key, so a null code leaves only "force"
        // added.
        return super.toJson().put("code", code).put("force", forceUnlock);
    }
}
