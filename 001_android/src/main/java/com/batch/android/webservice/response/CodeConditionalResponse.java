/*
 * Reads the answer about a code: the parent parses the offers under "contents", then this reads
 * the required status and an optional error type and message.
 */
package com.batch.android.webservice.response;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.core.CodeStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer about a code: {"status", "contents": [offers], "error": {"type", "message"}}
 */
public class CodeConditionalResponse extends ConditionalResponse
{
    private final CodeStatus status;

    /**
     * Stays null when the reply has no "error" object.
     */
    private CodeErrorInfo errorInfo;

    public CodeConditionalResponse(Context context, JSONObject part) throws JSONException
    {
        super(context, part);
        // A missing "status" throws JSONException, and a value not named in CodeStatus makes
        // valueOf throw IllegalArgumentException.
        status = CodeStatus.valueOf(part.getString("status"));
        JSONObject error = part.optJSONObject("error");
        if (error != null) {
            errorInfo = new CodeErrorInfo(error.optString("type", null), error.optString("message", null));
        }
    }

    public CodeStatus getStatus()
    {
        return status;
    }

    public CodeErrorInfo getErrorInfo()
    {
        return errorInfo;
    }

    public boolean hasContents()
    {
        return !getContents().isEmpty();
    }
}
