/*
 * Sends a list of conditions for the server to check, adding them under "conditions" to the id and
 * type that Request.toJson writes; subclasses pass their own ResponseType through the protected
 * constructor.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.core.Condition;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to check conditions: {"conditions": [...]}
 */
public class CallbackRequest extends Request
{
    private final List<Condition> conditions;

    public CallbackRequest(Context context, List<Condition> conditions)
    {
        this(context, ResponseType.CONDITIONAL, conditions);
    }

    protected CallbackRequest(Context context, ResponseType type, List<Condition> conditions)
    {
        super(context, type);
        this.conditions = conditions;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        // The array keeps the list order, and an empty list sends an empty array.
        for (Condition condition : conditions) {
            array.put(condition.toJson());
        }
        return super.toJson().put("conditions", array);
    }
}
