/*
 * Reads the offers of a conditions check from the reply's "contents" array through OfferResult;
 * the context is accepted but not used here.
 */
package com.batch.android.webservice.response;

import android.content.Context;

import com.batch.android.Offer;
import com.batch.android.data.loader.OfferResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a conditions check: {"contents": [offers]}
 */
public class ConditionalResponse
{
    private final List<Offer> contents;

    public ConditionalResponse(Context context, JSONObject part) throws JSONException
    {
        // A missing or non-array "contents" reaches offersFromJson as null.
        contents = OfferResult.offersFromJson(part.optJSONArray("contents"));
    }

    public List<Offer> getContents()
    {
        return contents;
    }
}
