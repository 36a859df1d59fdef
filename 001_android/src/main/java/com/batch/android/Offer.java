package com.batch.android;

import com.batch.android.annotation.Keep;

import java.util.Map;

/**
 * What the server unlocks: an offer of features (reference to value) and resources (reference to quantity)
 */
@Keep
public final class Offer
{
    private final String reference;

    private final Map<String, String> features;

    private final Map<String, Integer> resources;

    public Offer(String reference, Map<String, String> features, Map<String, Integer> resources)
    {
        this.reference = reference;
        this.features = features;
        this.resources = resources;
    }

    public String getReference()
    {
        return reference;
    }

    public Map<String, String> getFeatures()
    {
        return features;
    }

    public Map<String, Integer> getResources()
    {
        return resources;
    }
}
