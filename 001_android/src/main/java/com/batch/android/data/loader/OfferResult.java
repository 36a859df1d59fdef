package com.batch.android.data.loader;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;
import com.batch.android.core.CodeStatus;
import com.batch.android.core.Condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The unlock part of the start report's answer: {"offers", "conditionalOffers", "updatedOffers": [offers],
 * "nextRequests": [conditions to check once the start report is done]}. An offer is
 * {"reference", "features": {reference: value}, "resources": {reference: quantity}}.
 */
public class OfferResult
{
    public List<Offer> offers;

    public List<Offer> conditionalOffers;

    public List<Offer> updatedOffers;

    public List<Condition> nextRequests;

    /**
     * A code answered with the offers, null if none
     */
    public String code;

    public CodeStatus codeStatus;

    public List<Offer> successDetails;

    public CodeErrorInfo failureDetails;

    public List<Condition> codeConditions = new ArrayList<>();

    public boolean hasNextRequests()
    {
        return !nextRequests.isEmpty();
    }

    public boolean hasCode()
    {
        return code != null;
    }

    public boolean hasCodeConditions()
    {
        return !codeConditions.isEmpty();
    }

    /**
     * @param part the start report's answer
     */
    public static OfferResult fromJson(JSONObject part)
    {
        OfferResult result = new OfferResult();
        result.offers = offersFromJson(part.optJSONArray("offers"));
        result.conditionalOffers = offersFromJson(part.optJSONArray("conditionalOffers"));
        result.updatedOffers = offersFromJson(part.optJSONArray("updatedOffers"));
        result.nextRequests = conditionsFromJson(part.optJSONArray("nextRequests"));
        return result;
    }

    /**
     * @return the offers of the array, empty if it is null
     */
    public static List<Offer> offersFromJson(JSONArray array)
    {
        List<Offer> offers = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject offer = array.optJSONObject(i);
            if (offer == null) {
                continue;
            }
            Map<String, String> features = new LinkedHashMap<>();
            Map<String, Integer> resources = new LinkedHashMap<>();
            JSONObject json = offer.optJSONObject("features");
            for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                features.put(key, json.optString(key));
            }
            json = offer.optJSONObject("resources");
            for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                resources.put(key, json.optInt(key));
            }
            offers.add(new Offer(offer.optString("reference", null), features, resources));
        }
        return offers;
    }

    /**
     * @return the conditions of the array, empty if it is null
     */
    public static List<Condition> conditionsFromJson(JSONArray array)
    {
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                conditions.add(new Condition(array.optJSONObject(i)));
            }
        }
        return conditions;
    }
}
