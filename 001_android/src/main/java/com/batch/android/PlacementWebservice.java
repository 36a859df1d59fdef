/*
 * Asks the server for the next ads for one placement and ad format, and hands the result to a
 * ResourceInfo listener as a LoadedData. The constructor checks and stores the bundles to test,
 * placement tag, cache flag, format and state snapshot; createRequests packs them into one
 * request. run executes that request, records metrics, parses the response, takes its
 * PLACEMENT-typed part and builds LoadedData from six of its collections. The listener is told
 * through onLoaded or onFailed; unlike the impression service there is no onFinished call.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.ads.AdType;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.loader.LoadedData;
import com.batch.android.loader.ResourceInfo;
import com.batch.android.webservice.Request;
import com.batch.android.webservice.ResponseType;
import com.batch.android.webservice.response.AdsWebservice;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Placement Webservice
 */
class PlacementWebservice extends BaseWebservice implements WebserviceTask {

    /**
     * The listener
     */
    private ResourceInfo listener;

    /**
     * The bundle to test
     */
    private List<String> bundlesToTest;

    /**
     * The placement tag
     */
    private String placementTag;

    /**
     * True to ignore the cache
     */
    private boolean ignoreCache;

    /**
     * Current ad format
     * this field is not allowed to be null
     */
    private AdType format;

    /**
     * State snapshot of current ad format
     * not allowed to be null
     */
    private JSONObject currentState;


    /*
     * WEBSERVICE TASK IMPLEMENTATION
     */

    @Override
    protected List<Request> createRequests() {
        List<Request> requests = new ArrayList<>(1);
        // The argument order here differs from this class's constructor: currentState comes before
        // ignoreCache and format, so reordering either list needs care.
        requests.add(new com.batch.android.webservice.PlacementWebservice(context,
                bundlesToTest,
                placementTag,
                currentState,
                ignoreCache,
                format));

        return requests;
    }

    @Override
    public void run() {
        try {
            Logger.debug("placement webservice started");
            WebserviceMetrics.getInstance().onWebserviceStarted(this);
            JSONObject response;
            try {
                response = executeRequest();
                WebserviceMetrics.getInstance().onWebserviceFinished(this, true);
            } catch (Webservice.WebserviceError e) {
                Logger.error("Error on PlacementWebservice : " + e.getErrorType().toString(), e.getCause());

                WebserviceMetrics.getInstance().onWebserviceFinished(this, false);
                // WebserviceError types map to the FailReason of the same name, with every other
                // type sent to UNEXPECTED_ERROR. Each branch returns at once, so the listener gets
                // no onLoaded for a failed request.
                switch (e.getErrorType()) {
                    case NETWORK_ERROR:
                        listener.onFailed(FailReason.NETWORK_ERROR);
                        return;
                    case INVALID_API_KEY:
                        listener.onFailed(FailReason.INVALID_API_KEY);
                        return;
                    case DEACTIVATED_API_KEY:
                        listener.onFailed(FailReason.DEACTIVATED_API_KEY);
                        return;
                    default:
                        listener.onFailed(FailReason.UNEXPECTED_ERROR);
                        return;
                }
            }

            parseResponse(response);

            // Looks up the part of the parsed response typed PLACEMENT as an AdsWebservice. A null
            // result is turned into an exception so the outer catch reports it as
            // UNEXPECTED_ERROR, rather than the code failing later inside LoadedData.
            AdsWebservice placementResponse = getResponseFor(AdsWebservice.class, ResponseType.PLACEMENT);
            if (placementResponse == null) {
                throw new NullPointerException("Missing placement response");
            }

            // LoadedData takes the ads, the ads grouped by placement, interstitial resources,
            // module rules, bundles and placement rules, in that order, straight from the response
            // getters.
            final LoadedData loadedData = new LoadedData(
                    placementResponse.getAds(),
                    placementResponse.getAdsByPlacement(),
                    placementResponse.getInterstitialResources(),
                    placementResponse.getModuleRules(),
                    placementResponse.getBundles(),
                    placementResponse.getPlacementRules()
            );

            Logger.debug("placement webservice ended");
            listener.onLoaded(loadedData);
        } catch (Exception exception) {
            // Catches parse errors and the missing-response case above; by then the metrics have
            // already recorded the request itself as successful.
            Logger.error("Error while reading PlacementWebservice response", exception);
            listener.onFailed(FailReason.UNEXPECTED_ERROR);
        }
    }

    /*
     * TRACKABLE IMPLEMENTATION
     */

    @Override
    public String getTrackerName() {
        // A null tag gives the bare name. With the tag home, the name becomes the base name
        // followed by /home, so metrics for each placement stay apart.
        return placementTag != null ? "Relay/placementws/" + placementTag : "Relay/placementws";
    }

    @Override
    public Webservice.Category getCategory() {
        return Webservice.Category.ADS;
    }

    /*
     * END
     */


    /*
     * PROTECTED
     */

    /**
     * Constructor
     *
     * @param context       the context needed for the request
     * @param bundlesToTest all the bundle that needs to be tested
     * @param placementTag  current placement tag
     * @param ignoreCache   true to ignore the cache
     * @param format        Current ad format
     * @param currentState  state snapshot of current ad format
     * @param listener      the result listener
     * @throws MalformedURLException
     */
    protected PlacementWebservice(Context context, List<String> bundlesToTest, String placementTag, boolean ignoreCache, AdType format, JSONObject currentState, ResourceInfo listener)
            throws MalformedURLException {
        super(context, Webservice.RequestMethod.POST, "https://msg.relaycampaigns.example/a/1.3.2/next/%s");

        // The listener is checked and stored first; a later failed check still throws, so no
        // half-built service reaches a caller.
        if (listener == null) {
            throw new NullPointerException("listener==null");
        }

        this.listener = listener;

        // bundlesToTest may be empty but not null; placementTag is the one reference argument
        // allowed to be null.
        if (bundlesToTest == null) {
            throw new NullPointerException("bundlesToTest==null");
        }

        if (currentState == null) {
            throw new NullPointerException("currentState==null");
        }

        if (format == null) {
            throw new NullPointerException("format==null");
        }

        // The list is stored by reference, not copied, so changes the caller makes before the
        // request is built show up in it.
        this.bundlesToTest = bundlesToTest;
        this.placementTag = placementTag;
        this.ignoreCache = ignoreCache;
        this.format = format;
        this.currentState = currentState;
    }

    /*
     * END PROTECTED
     */


    /*
     * WEBSERVICE CONFIGURATION
     */

    @Override
    protected String getPropertyKey() {
        // The configuration getters return fixed keys under the ws.ads prefix, shared by nothing
        // else in these services.
        return "ws.ads.property";
    }

    @Override
    protected String getPatternKey() {
        return "ws.ads.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.ads.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.ads.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.ads.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.ads.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.ads.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.ads.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.ads.retry";
    }

}
