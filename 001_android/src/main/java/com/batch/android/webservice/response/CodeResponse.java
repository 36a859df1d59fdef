/*
 * Extends the code answer with the list that OfferResult parses from its optional "conditions"
 * array; hasConditions reports whether that list holds any entry.
 */
package com.batch.android.webservice.response;

import android.content.Context;

import com.batch.android.core.Condition;
import com.batch.android.data.loader.OfferResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to a redeemed code, with the conditions to check when it is CONDITIONAL
 */
public class CodeResponse extends CodeConditionalResponse
{
    private final List<Condition> conditions;

    public CodeResponse(Context context, JSONObject part) throws JSONException
    {
        super(context, part);
        // optJSONArray gives null when the key is absent or not an array, and that null is passed
        // to conditionsFromJson as it is.
        conditions = OfferResult.conditionsFromJson(part.optJSONArray("conditions"));
    }

    public boolean hasConditions()
    {
        return !conditions.isEmpty();
    }

    public List<Condition> getConditions()
    {
        return conditions;
    }
}
