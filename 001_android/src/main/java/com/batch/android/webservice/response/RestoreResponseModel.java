/*
 * Reads the restore answer into two lists of strings, features and resources, keeping the order of
 * the reply; both arrays are required, so a reply missing either makes the constructor throw
 * JSONException.
 */
package com.batch.android.webservice.response;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a restore: {"features": [references], "resources": [references]}
 */
public class RestoreResponseModel
{
    private final List<String> features;

    private final List<String> resources;

    public RestoreResponseModel(Context context, JSONObject part) throws JSONException
    {
        features = strings(part.getJSONArray("features"));
        resources = strings(part.getJSONArray("resources"));
    }

    /**
     * Copies the elements in index order; an empty array gives an empty list.
     */
    private static List<String> strings(JSONArray array) throws JSONException
    {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public List<String> getFeatures()
    {
        return features;
    }

    public List<String> getResources()
    {
        return resources;
    }
}
