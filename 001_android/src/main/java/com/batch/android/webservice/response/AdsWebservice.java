/*
 * Parses a placement response payload into ads, per-placement ad lists, interstitial resources,
 * display rules and bundle names to test. The constructor runs parseAds, parseModuleRules and
 * parseBundles in turn. Each step fills its own fields and logs any exception, so a bad section
 * stays partly filled while later sections still parse. parseAds walks every format and its
 * placements, and findOrParseAd parses each referenced module once, caching it by id so that an ad
 * shared by several placements is a single object. Ids missing from the payload are fetched from
 * ActionDispatcher instead.
 */
package com.batch.android.webservice.response;

import android.content.Context;

import com.batch.android.ads.Ad;
import com.batch.android.ads.AdType;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.ads.NativeAd;
import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;
import com.batch.android.display.ModuleType;
import com.batch.android.display.DisplayConditions;
import com.batch.android.e.Logger;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.webservice.ResponseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ads webservice response
 */
public class AdsWebservice extends AdsWebserviceBase
{
    //===========================================
    // Fields
    //===========================================

    /**
     * Ads
     */
    private List<Ad> ads = new ArrayList<>();

    /**
     * Ads by placement
     */
    private Map<String, List<Ad>> adsByPlacement = new HashMap<>();

    /**
     * Resources for interstitials
     */
    private Set<Resource> interstitialResources = new HashSet<>();

    /**
     * Module rules
     */
    private Map<ModuleType, DisplayConditions> moduleRules = new HashMap<>();

    /**
     * Placement Rules
     */
    private Map<String, DisplayConditions> placementRules = new HashMap<>();

    /**
     * Bundle to test
     */
    private List<String> bundles = new ArrayList<>();

    //===========================================
    // Constructor
    //===========================================

    /**
     * Constructor
     * @param context
     * @param payload
     * @throws JSONException
     */
    public AdsWebservice(Context context, JSONObject payload) throws JSONException
    {
        // Each parse call below swallows its own errors, so a failure in one never stops the next.
        super(context, ResponseType.PLACEMENT, payload);
        parseAds(payload);
        parseModuleRules(payload);
        parseBundles(payload);
    }

    //===========================================
    // Initialisation
    //===========================================

    /**
     * Parse bundles
     */
    private void parseBundles(JSONObject data)
    {
        try
        {
            // A missing or null "bundles" key leaves the list empty. An error partway through
            // keeps the names already added.
            if (data.has("bundles") && !data.isNull("bundles"))
            {
                JSONArray bundlesJsonArray = data.getJSONArray("bundles");
                for (int i = 0; i < bundlesJsonArray.length(); i++)
                {
                    bundles.add(bundlesJsonArray.getString(i));
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Error while parsing bundles to test", e);
        }
    }

    /**
     * Parse module rules
     * @param data
     */
    private void parseModuleRules(JSONObject data)
    {
        try
        {
            if (data.has("moduleRules") && !data.isNull("moduleRules"))
            {
                JSONArray moduleRuleArray = data.getJSONArray("moduleRules");

                for (int i = 0; i < moduleRuleArray.length(); i++)
                {
                    JSONObject moduleRuleJson = moduleRuleArray.getJSONObject(i);

                    // A later entry with the same module type replaces the earlier rules. An entry
                    // without a "rules" object throws, which ends the loop but keeps the entries
                    // parsed so far.
                    ModuleType module = ModuleType.fromName(moduleRuleJson.getString("moduleType"));
                    DisplayConditions rules = parseRules(moduleRuleJson.getJSONObject("rules"));
                    moduleRules.put(module, rules);
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Error while parsing module type conditions", e);
        }
    }

    /**
     * Parse resources
     * @param parentId
     * @param resourceArray
     * @throws JSONException
     */
    private Resource parseResources(String parentId, JSONArray resourceArray) throws JSONException
    {
        // Builds one Resource for the ad, with a descriptor per entry. Each entry needs type, url
        // and md5, and a missing one throws JSONException.
        Resource resource = new Resource(parentId);
        for (int i = 0; i < resourceArray.length(); i++)
        {
            JSONObject resJson = resourceArray.getJSONObject(i);
            ResourceDescriptor descriptor = new ResourceDescriptor(
                    ResourceDescriptor.ResourceType.fromValue(resJson.getInt("type")),
                    resJson.getString("url"),
                    resJson.getString("md5"));
            resource.addResource(descriptor);
        }

        return resource;
    }

    /**
     * Parse interstitial
     * @param interstitialJson
     * @throws JSONException
     */
    private InterstitialAd parseInterstitial(JSONObject interstitialJson) throws JSONException
    {
        // A missing or null "ttl" becomes 0. Every other field listed is required.
        return new InterstitialAd(
                interstitialJson.getString("id"),
                interstitialJson.getString("viewableId"),
                interstitialJson.getLong("campaignId"),
                interstitialJson.getString("template"),
                interstitialJson.getString("clickUrl"),
                interstitialJson.getJSONObject("content"),
                interstitialJson.has("ttl") && !interstitialJson.isNull("ttl") ? interstitialJson.getLong("ttl") : 0
        );
    }

    /**
     * Parse native ad
     * @param nativeJson
     * @throws JSONException
     */
    private NativeAd parseNative(JSONObject nativeJson) throws JSONException
    {
        JSONObject contentJSON = nativeJson.getJSONObject("content");

        // Parse if rated or not
        boolean hasRating = contentJSON.has("rating") && !contentJSON.isNull("rating");
        // A rating of zero or below counts as unrated. For example, 7.5 becomes 5, 3.2 stays 3.2,
        // and -1 gives hasRating false with rating 0.
        hasRating = hasRating && contentJSON.getDouble("rating") > 0;

        // Parse & clamp rating
        double rating = hasRating ? Math.min(contentJSON.getDouble("rating"), 5d) : 0d;

        // Parse the optional picture
        String picture = contentJSON.has("creative1") && !contentJSON.isNull("creative1") ? contentJSON.getString("creative1") : null;

        return new NativeAd(
                nativeJson.getString("id"),
                nativeJson.getString("viewableId"),
                nativeJson.getLong("campaignId"),
                nativeJson.getString("clickUrl"),
                contentJSON.getString("title"),
                contentJSON.getString("message"),
                contentJSON.getString("callToAction"),
                hasRating,
                rating,
                contentJSON.getString("icon"),
                picture,
                nativeJson.has("ttl") && !nativeJson.isNull("ttl") ? nativeJson.getLong("ttl") : 0
        );
    }

    /**
     * Parse Rules
     * @param rulesJson
     * @return
     */
    private DisplayConditions parseRules(JSONObject rulesJson) throws JSONException
    {
        // Can be null
        if (rulesJson == null)
        {
            // Null rules give default conditions rather than an error.
            return new DisplayConditions();
        }

        // lifetime and daily default to 0 when absent or null. The bundle lists stay null when
        // absent, which differs from a present but empty array, which gives an empty list.
        int lifetime = 0;
        if (rulesJson.has("lifetime") && !rulesJson.isNull("lifetime"))
        {
            lifetime = rulesJson.getInt("lifetime");
        }

        int daily = 0;
        if (rulesJson.has("daily") && !rulesJson.isNull("daily"))
        {
            daily = rulesJson.getInt("daily");
        }

        List<String> installed = null;
        if (rulesJson.has("installedBundles") && !rulesJson.isNull("installedBundles"))
        {
            installed = new ArrayList<>();
            JSONArray installedArray = rulesJson.getJSONArray("installedBundles");
            for (int i = 0; i < installedArray.length(); i++)
            {
                installed.add(installedArray.getString(i));
            }
        }

        List<String> notInstalled = null;
        if (rulesJson.has("notInstalledBundles") && !rulesJson.isNull("notInstalledBundles"))
        {
            notInstalled = new ArrayList<>();
            JSONArray notInstalledArray = rulesJson.getJSONArray("notInstalledBundles");
            for (int i = 0; i < notInstalledArray.length(); i++)
            {
                notInstalled.add(notInstalledArray.getString(i));
            }
        }

        return new DisplayConditions(lifetime, daily, installed, notInstalled);
    }

    //===========================================
    // Utils
    //===========================================

    /**
     * Find or parse ad
     * @param type
     * @param id
     * @param rawAdList
     * @param adById
     * @return
     * @throws JSONException
     */
    private Ad findOrParseAd(AdType type, String id, JSONArray rawAdList, Map<String, Ad> adById) throws JSONException
    {
        // Check if ad is already parsed
        if (adById.containsKey(id))
        {
            // A cache hit returns the same Ad object, and its resources are not added to the sets
            // again.
            return adById.get(id);
        }

        // Retrieve json object
        JSONObject adJson = null;
        // Linear scan of the raw "modules" array, where the first entry with a matching id wins.
        // Every entry scanned must have a string "id", or JSONException is thrown.
        for (int i = 0; i < rawAdList.length(); i++)
        {
            JSONObject rawAd = rawAdList.getJSONObject(i);
            if (id.equals(rawAd.getString("id")))
            {
                adJson = rawAd;
                break;
            }
        }

        // Check we have it
        if (adJson == null)
        {
            // Returning null lets parseAds fall back to ActionDispatcher for ads reused from an
            // earlier response.
            return null;
        }

        // Parse ad
        Ad ad = null;
        if (type == AdType.INTERSTITIAL)
        {
            ad = parseInterstitial(adJson);
        }
        else if (type == AdType.NATIVE)
        {
            ad = parseNative(adJson);
        }

        // Add it to parsed ad
        adById.put(ad.getId(), ad);

        // Parse ad resources
        Resource resource = parseResources(ad.getId(), adJson.getJSONArray("resources"));
        // Every ad must have an ALL-type resource. Without one, the JSONException ends parseAds
        // and keeps only what was stored earlier.
        if (resource.findResource(ResourceDescriptor.ResourceType.ALL) == null)
        {
            throw new JSONException("Ad [" + ad.getId() + "] doesn't contains ALL type resource");
        }
        // Reached once per id, because later references hit the cache, so ads holds no duplicates
        // from the payload.
        this.ads.add(ad);

        if (type == AdType.INTERSTITIAL)
        {
            // Only interstitial resources are gathered into this set. Native ad resources live
            // only on the ad itself.
            this.interstitialResources.add(resource);
        }

        ad.setResourceSet(resource);

        return ad;
    }

    /**
     * Parse ads
     * @param payload
     */
    private void parseAds(JSONObject payload)
    {
        try
        {
            // Both "modules" and "formats" are required. If either is missing, every ad-related
            // field stays empty.
            JSONArray rawAdList = payload.getJSONArray("modules");
            Map<String, Ad> parsedAds = new HashMap<>();

            JSONArray formats = payload.getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++)
            {
                JSONObject format = formats.getJSONObject(i);
                AdType adType = AdType.fromName(format.getString("code"));

                // An unknown format code ends the whole ads parse, including any formats after it.
                if (adType == null)
                {
                    throw new JSONException("Missing format type");
                }

                // Are we having placement orders ?
                if (format.has("placements") && !format.isNull("placements"))
                {
                    // Get displayable ads
                    JSONArray placements = format.getJSONArray("placements");
                    for(int j = 0; j < placements.length(); j++)
                    {
                        JSONObject placement = placements.getJSONObject(j);

                        // Parse placement's code
                        String placementCode = placement.getString("code");

                        // Parse placement rules if any
                        if (placement.has("rules") && !placement.isNull("rules"))
                        {
                            DisplayConditions rules = parseRules(placement.getJSONObject("rules"));
                            // Rules are keyed on both the placement code and the ad type, so the
                            // same code used under two formats keeps separate rules.
                            placementRules.put(ActionDispatcher.makeKey(placementCode, adType), rules);
                        }

                        // Init list of ads if not already
                        List<Ad> adsForPlacement = adsByPlacement.get(placementCode);
                        if (adsForPlacement == null)
                        {
                            adsForPlacement = new ArrayList<>();
                        }
                        // The list is keyed by placement code only, so the same code under two
                        // formats shares one list. A placement without modules still gets an empty
                        // list.
                        adsByPlacement.put(placementCode, adsForPlacement);

                        if (placement.has("modules") && !placement.isNull("modules"))
                        {
                            JSONArray filterMods = placement.getJSONArray("modules");
                            for (int k = 0; k < filterMods.length(); k++)
                            {
                                JSONObject filterDetail = filterMods.getJSONObject(k);

                                String id = filterDetail.getString("id");

                                Ad ad = findOrParseAd(adType, id, rawAdList, parsedAds);
                                if (ad == null) {
                                    Logger.warning("Unable to retrieve ad for placement " + placementCode + " with id " + id + ". Should be a reused");
                                    // Falls back to an ad held by ActionDispatcher. Caching it in
                                    // parsedAds stops later references from fetching it again, but
                                    // its resources are not added to interstitialResources.
                                    ad = ActionDispatcher.getInstance().fetchAd(id, adType);

                                    if (ad == null) {
                                        throw new JSONException("Unable to retrieve ad that was supposed to be still available from last next call with id : " + id);
                                    }

                                    parsedAds.put(id, ad);
                                    ads.add(ad);
                                }

                                // Do we have custom rules
                                if (filterDetail.has("rules") && !filterDetail.isNull("rules"))
                                {
                                    DisplayConditions rules = parseRules(filterDetail.getJSONObject("rules"));
                                    // The condition is set on the shared Ad object, keyed by
                                    // placement code, so the same ad can carry different rules per
                                    // placement.
                                    ad.setCondition(placementCode, rules);
                                }

                                // A module id listed twice for a placement adds the same ad twice.
                                adsForPlacement.add(ad);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure stops the ads parse. The fields keep whatever was added before the
            // error.
            Logger.error("Error while parsing ads response", e);
        }
    }

    //===========================================
    // Getters
    //===========================================

    public Map<String, List<Ad>> getAdsByPlacement()
    {
        // This getter and the ones below return the live mutable collections, not copies.
        return adsByPlacement;
    }

    public Set<Resource> getInterstitialResources()
    {
        return interstitialResources;
    }

    public Map<ModuleType, DisplayConditions> getModuleRules()
    {
        return moduleRules;
    }

    public List<Ad> getAds()
    {
        return ads;
    }

    public List<String> getBundles()
    {
        return bundles;
    }

    public Map<String, DisplayConditions> getPlacementRules()
    {
        return placementRules;
    }
}
