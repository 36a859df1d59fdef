/*
 * Keeps per-placement lists of interstitial and native ads returned by the placement webservice,
 * plus the module and placement display conditions that gate them, and serves native ad load
 * requests. applyPlacementResponse replaces all of this state under the interstitialAds lock,
 * prunes the ad cache and starts resource downloads. Downloads launched with this loader as
 * listener report back through onLoaded, which marks matching interstitial ads ready.
 * loadNativeAdWithFlags works on a single-thread executor: it looks for a displayable native ad,
 * requests the placement if none is found, makes sure the chosen resource declination is cached,
 * then reports on the main thread. buildCurrentState serializes the stored ads and capping
 * counters for each webservice request, and destroy sets a flag that the posted callbacks check.
 */
package com.batch.android.a.b;

import com.batch.android.BatchAdsError;
import com.batch.android.BatchNativeAd;
import com.batch.android.BatchNativeAdListener;
import com.batch.android.FailReason;
import com.batch.android.WebserviceLauncher;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdCache;
import com.batch.android.ads.StatsStorage;
import com.batch.android.ads.AdType;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.ads.NativeAd;
import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;
import com.batch.android.ads.ResourceDescriptor.ResourceType;
import com.batch.android.e.Logger;
import com.batch.android.display.DisplayConditions;
import com.batch.android.display.DisplayException;
import com.batch.android.display.DisplayManager;
import com.batch.android.display.DisplayStats;
import com.batch.android.display.ModuleType;
import com.batch.android.loader.LoadedData;
import com.batch.android.loader.ResourceInfo;
import com.batch.android.loader.ResourceListener;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.lifecycle.State;
import com.batch.android.lifecycle.StateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that handle the logic of ad loading
 */
public abstract class AbstractAdLoader implements ResourceListener {

    /**
     * Reference to the datasource to fetch optional stats to check placement state
     */
    protected StatsStorage dataSource;

    /**
     * Internal tasks executor
     */
    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Placement ids currently loaded
     */
    protected List<String> placements = new ArrayList<>();

    /**
     * All loaded ads by placement id
     */
    protected Map<String, List<InterstitialAd>> interstitialAds = new HashMap<>();

    /**
     * All loaded ads by placement id
     */
    protected Map<String, List<NativeAd>> nativeAds = new HashMap<>();

    /**
     * Global module configuration
     */
    protected Map<ModuleType, DisplayConditions> moduleConfigs = new HashMap<>();

    /**
     * Placement Conditions (format/placement)
     */
    protected Map<String, DisplayConditions> placementConfigs = new HashMap<>();

    /**
     * Raised when this class is destroyed
     */
    private boolean finished = false;

    /**
     * A null dataSource fails at once with a NullPointerException. The placement ids of
     * previousLoader are copied, so the first placement webservice call made by the new loader
     * sends the list the old loader knew.
     */
    public AbstractAdLoader(StatsStorage dataSource, AbstractAdLoader previousLoader) {
        if (dataSource == null) {
            throw new NullPointerException("dataSource==null");
        }

        this.dataSource = dataSource;
        if (previousLoader != null && previousLoader.placements != null) {
            this.placements.addAll(previousLoader.placements);
        }
    }

    /**
     * Sets the flag read by the posted callbacks and the subclass reload tasks. Shutting down the
     * executor lets queued tasks finish, but any later execute call on it is rejected.
     */
    public void destroy() {
        finished = true;
        executor.shutdown();
    }

    /**
     * Marks ready each interstitial ad, under any placement, whose resource set equals the given
     * resource. Native ads are not touched here. The interstitial findBestAd only returns ads that
     * are ready, so this is what makes a downloaded interstitial selectable.
     */
    protected void setAdsDownloaded(final Resource resource) {
        synchronized (interstitialAds) {
            for (List<InterstitialAd> ads : interstitialAds.values()) {
                for (InterstitialAd ad : ads) {
                    if (ad.getResourceSet().equals(resource)) {
                        ad.setReady(true);
                    }
                }
            }
        }
    }

    public abstract void onAdConsumed(Ad ad, String placementId);

    public abstract void onAdExpired(Ad ad, String placementId);

    /**
     * When consume is true, the implementation also removes the returned ad from the stored lists.
     */
    public abstract InterstitialAd findBestAd(String placementId, boolean consume);

    @Override
    public void onLoaded(final Resource resource, ResourceDescriptor resourceDescriptor) {
        Logger.debug("Ressource downloaded : " + resourceDescriptor.getUrl());
        LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
            @Override
            public void run() {
                setAdsDownloaded(resource);
            }
        });
    }

    @Override
    public void onFailed(Resource resource, ResourceDescriptor resourceDescriptor, FailReason reason) {
        Logger.debug("Ressource download fail : " + resourceDescriptor.getUrl());
    }

    /**
     * Additional resources to ensure
     */
    protected abstract List<Ad> getAdditionalResources();

    /**
     * Matches on viewableId across every placement, so an ad listed under several placements is
     * removed from each of them. Removal goes through the iterator so the list can change while it
     * is being walked.
     */
    protected void removeInterstitialAd(InterstitialAd ad) {
        synchronized (interstitialAds) {
            for (List<InterstitialAd> ads : interstitialAds.values()) {
                Iterator<InterstitialAd> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    Ad current = iterator.next();
                    if (ad.getViewableId().equals(current.getViewableId())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    protected void removeNativeAd(NativeAd ad) {
        // Locks on interstitialAds even though it edits nativeAds. That map serves as the single
        // lock for both ad maps and both config maps throughout this class.
        synchronized (interstitialAds) {
            for (List<NativeAd> ads : nativeAds.values()) {
                Iterator<NativeAd> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    Ad current = iterator.next();
                    if (ad.getViewableId().equals(current.getViewableId())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    protected boolean isFinished() {
        return finished;
    }

    /**
     * Builds
     * {"formats":[{"code":INTERSTITIAL,"placements":[{"capping":{...},"modules":[...]}]},{"code":NATIVE,...}],"moduleCappings":[{"moduleType":"ADS","capping":{...}}]}.
     * The two parts sit in separate try blocks: if the formats part throws, the "formats" key is
     * missing but moduleCappings is still added, and the reverse also holds.
     */
    protected JSONObject buildCurrentState() {
        // Build global state data
        JSONObject result = new JSONObject();
        JSONArray formatsArray = new JSONArray();
        JSONArray moduleTypeConditionArray = new JSONArray();

        try {
            JSONObject currentFormat = new JSONObject();

            currentFormat.put("code", AdType.INTERSTITIAL);
            JSONArray placementsJson = new JSONArray();

            for (String placement : getInterstitialPlacements()) {
                JSONObject currentPlacement = new JSONObject();

                DisplayStats capping = DisplayManager.getInstance().getPlacementStats(dataSource, AdType.INTERSTITIAL, placement);
                // When no stats are stored yet, a fresh DisplayStats keyed by makeKey(placement,
                // INTERSTITIAL) stands in, so every placement entry still carries a capping
                // object.
                if (capping == null) {
                    capping = new DisplayStats(ActionDispatcher.makeKey(placement, AdType.INTERSTITIAL));
                }

                currentPlacement.put("capping", buildCappingJson(capping));
                currentPlacement.put("modules", buildInterstitialModules(placement));
                placementsJson.put(currentPlacement);
            }

            currentFormat.put("placements", placementsJson);

            formatsArray.put(currentFormat);


            // The same variables are reused to build the native format entry in the same shape.
            currentFormat = new JSONObject();

            currentFormat.put("code", AdType.NATIVE);

            placementsJson = new JSONArray();

            for (String placement : getNativePlacements()) {
                JSONObject currentPlacement = new JSONObject();

                DisplayStats capping = DisplayManager.getInstance().getPlacementStats(dataSource, AdType.NATIVE, placement);
                // Same fallback as for interstitials, keyed with the NATIVE type.
                if (capping == null) {
                    capping = new DisplayStats(ActionDispatcher.makeKey(placement, AdType.NATIVE));
                }

                currentPlacement.put("capping", buildCappingJson(capping));
                currentPlacement.put("modules", buildNativeModules(placement));
                placementsJson.put(currentPlacement);
            }

            currentFormat.put("placements", placementsJson);

            formatsArray.put(currentFormat);

            result.put("formats", formatsArray);
        } catch (Exception e) {
            Logger.error("Error while building current state of auto load module", e);
        }

        try {
            JSONObject currentTypeCondition = new JSONObject();
            currentTypeCondition.put("moduleType", ModuleType.ADS.toString());

            DisplayStats capping = DisplayManager.getInstance().getModuleTypeStats(dataSource, ModuleType.ADS);
            // With no stored module stats, a fresh DisplayStats for ADS supplies the capping.
            if (capping == null) {
                capping = new DisplayStats(ModuleType.ADS);
            }

            currentTypeCondition.put("capping", buildCappingJson(capping));

            moduleTypeConditionArray.put(currentTypeCondition);
            result.put("moduleCappings", moduleTypeConditionArray);
        } catch (Exception e) {
            Logger.error("Error while building current state of auto load module", e);
        }

        return result;
    }

    /**
     * Each ad becomes {id, viewableId, locked:false}. A placement with no entry in the map gives
     * an empty array.
     */
    protected JSONArray buildInterstitialModules(String placementId) throws JSONException {
        JSONArray result = new JSONArray();

        synchronized (interstitialAds) {
            if (this.interstitialAds.get(placementId) != null) {
                for (Ad ad : this.interstitialAds.get(placementId)) {
                    result.put(buildAdJson(ad, false));
                }
            }
        }
        return result;
    }

    /**
     * Same as buildInterstitialModules, but reads nativeAds under the shared interstitialAds lock.
     */
    protected JSONArray buildNativeModules(String placementId) throws JSONException {
        JSONArray result = new JSONArray();

        synchronized (interstitialAds) {
            if (this.nativeAds.get(placementId) != null) {
                for (Ad ad : this.nativeAds.get(placementId)) {
                    result.put(buildAdJson(ad, false));
                }
            }
        }

        return result;
    }

    /**
     * Returns the HashMap's live key set view, not a copy, so later changes to the map show
     * through it. The lock covers only the fetch of the view.
     */
    protected Collection<String> getInterstitialPlacements() {
        synchronized (interstitialAds) {
            return interstitialAds.keySet();
        }
    }

    protected Collection<String> getNativePlacements() {
        synchronized (interstitialAds) {
            return nativeAds.keySet();
        }
    }

    /**
     * The isLocked argument is written through as the "locked" field. Both builders here pass
     * false.
     */
    protected JSONObject buildAdJson(Ad ad, boolean isLocked) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", ad.getId());
        result.put("viewableId", ad.getViewableId());
        result.put("locked", isLocked);
        return result;
    }

    /**
     * Maps the daily count to "daily" and the total count to "lifetime".
     */
    protected JSONObject buildCappingJson(DisplayStats displayStats) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("daily", displayStats.getDailyCount());
        result.put("lifetime", displayStats.getTotalCount());
        return result;
    }

    /**
     * Flags 0 selects the declination through the ResourceType.ALL value; see
     * findDeclinationForFlags.
     */
    public void loadNativeAd(BatchNativeAd batchNativeAd, BatchNativeAdListener listener) {
        loadNativeAdWithFlags(batchNativeAd, listener, 0);
    }

    /**
     * The state moves to LOADING on the calling thread, and all lookup and network work runs later
     * on the single executor thread. Every path ends in exactly one notifyLoadSuccess or
     * notifyLoadFailure.
     */
    public void loadNativeAdWithFlags(BatchNativeAd batchNativeAd, BatchNativeAdListener listener, int flags) {
        final BatchNativeAd nativeAd = batchNativeAd;
        final BatchNativeAdListener myListener = listener;

        nativeAd._setState(BatchNativeAd.State.LOADING);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                NativeAd foundAd = null;
                try {
                    // A DisplayException here means nativeAds has no entry for this placement. It
                    // is swallowed so that the placement request below can supply one.
                    foundAd = findBestNativeAd(nativeAd.getPlacementReference());
                } catch (DisplayException e) {
                    // Placement not known yet, it is fetched below
                }

                // Written from the webservice failure callback and read after run() returns, to
                // choose the error reported to the listener.
                final AtomicReference<FailReason> failReason = new AtomicReference<>();
                if (foundAd == null) {
                    // The placement webservice is run in place on the executor thread. It sends
                    // the known placement ids, the current state JSON, whether this loader is an
                    // InterstitialAdLoader, and the NATIVE type.
                    WebserviceLauncher
                            .createPlacementWebservice(
                                    LifecycleManager.getInstance(),
                                    placements,
                                    nativeAd.getPlacementReference(),
                                    buildCurrentState(),
                                    AbstractAdLoader.this instanceof InterstitialAdLoader,
                                    AdType.NATIVE,
                                    new ResourceInfo() {
                                        @Override
                                        public void onLoaded(final LoadedData data) {
                                            LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
                                                @Override
                                                public void run() {
                                                    applyPlacementResponse(data);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailed(FailReason reason) {
                                            failReason.set(reason);
                                            Logger.error("Error on PlacementWebservice, reason : " + reason);
                                        }
                                    }).run();
                    // Second lookup after the request. If the placement is still unknown, the load
                    // fails with UNKNOWN_PLACEMENT.
                    try {
                        foundAd = findBestNativeAd(nativeAd.getPlacementReference());
                    } catch (DisplayException e) {
                        notifyLoadFailure(nativeAd, myListener, BatchAdsError.UNKNOWN_PLACEMENT);
                        return;
                    }

                    // A NETWORK_ERROR reason maps to NETWORK_ERROR, no recorded failure maps to
                    // NO_AD_AVAILABLE, and any other reason maps to UNEXPECTED_ERROR.
                    if (foundAd == null) {
                        final FailReason reason = failReason.get();
                        if (FailReason.NETWORK_ERROR == reason) {
                            notifyLoadFailure(nativeAd, myListener, BatchAdsError.NETWORK_ERROR);
                        } else if (reason == null) {
                            notifyLoadFailure(nativeAd, myListener, BatchAdsError.NO_AD_AVAILABLE);
                        } else {
                            notifyLoadFailure(nativeAd, myListener, BatchAdsError.UNEXPECTED_ERROR);
                        }
                        return;
                    }
                }

                // Only the declination picked for the flags is checked and, if needed, downloaded.
                // If it is already cached, success is reported without any network call.
                final ResourceDescriptor desc = findDeclinationForFlags(flags, foundAd.getResourceSet());
                if (AdCache.isResourceUpToDate(LifecycleManager.getInstance().getContext(), foundAd.getResourceSet(), desc)) {
                    notifyLoadSuccess(nativeAd, foundAd, myListener);
                } else {
                    final NativeAd finalNativeAd = foundAd;
                    WebserviceLauncher.createResourceDownload(
                            LifecycleManager.getInstance(),
                            foundAd.getResourceSet(),
                            desc,
                            new ResourceListener() {
                                @Override
                                public void onLoaded(Resource resourceSet, ResourceDescriptor info) {
                                    notifyLoadSuccess(nativeAd, finalNativeAd, myListener);
                                }

                                @Override
                                public void onFailed(Resource resourceSet, ResourceDescriptor info, FailReason reason) {
                                    // Download failures collapse to NETWORK_ERROR or
                                    // UNEXPECTED_ERROR. The ad has already been removed from
                                    // nativeAds by findBestNativeAd.
                                    if (FailReason.NETWORK_ERROR == reason) {
                                        notifyLoadFailure(nativeAd, myListener, BatchAdsError.NETWORK_ERROR);
                                    } else {
                                        notifyLoadFailure(nativeAd, myListener, BatchAdsError.UNEXPECTED_ERROR);
                                    }
                                }
                            }).run();
                }
            }
        });
    }

    /**
     * Delivered through postOnMainThread. After destroy() it only logs a warning, and neither the
     * state nor the listener changes. LOAD_FAILED is set before the listener runs, so the listener
     * sees it.
     */
    private void notifyLoadFailure(final BatchNativeAd batchNativeAd, final BatchNativeAdListener listener, final BatchAdsError errorCode) {
        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFinished()) {
                    Logger.warning("Native ad loader failure callback reached while finished");
                    return;
                }

                batchNativeAd._setState(BatchNativeAd.State.LOAD_FAILED);

                listener.onFailToLoadNativeAd(batchNativeAd, errorCode);
            }
        });
    }


    /**
     * The internal data is set on the caller's thread before anything is posted. If that throws,
     * the request is reported as UNEXPECTED_ERROR instead. After destroy, the posted part only
     * logs, leaving the state and the listener untouched.
     */
    private void notifyLoadSuccess(final BatchNativeAd batchNativeAd, final NativeAd nativeAd, final BatchNativeAdListener listener) {
        try {
            batchNativeAd._setInternalData(nativeAd);
        } catch (Exception e) {
            Logger.error("Error while populating native ad data", e);
            notifyLoadFailure(batchNativeAd, listener, BatchAdsError.UNEXPECTED_ERROR);
            return;
        }

        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isFinished()) {
                    Logger.warning("Native ad loader success callback reached while finished");
                    return;
                }

                batchNativeAd._setState(BatchNativeAd.State.READY);

                listener.onAdReady(batchNativeAd);
            }
        });
    }


    /**
     * Flags 0 gives fromValue(ALL.value), which is ALL. Flags 1 asks for the type whose value is
     * one below ALL's. Any other flag value keeps ALL and logs a warning. If the resource set has
     * no descriptor of that type, or the lookup throws, the ALL descriptor is returned instead.
     */
    private ResourceDescriptor findDeclinationForFlags(int flags, Resource resourceSet) {
        try {

            ResourceType toFetch = ResourceType.ALL;

            // Map the flags to the matching inverted resource type
            if (flags == 0 || flags == 1) {
                toFetch = ResourceType.fromValue(ResourceType.ALL.value - flags);
            } else {
                Logger.warning("Unknown flags [" + flags + "], fallback to ALL");
            }

            ResourceDescriptor desc = resourceSet.findResource(toFetch);

            if (desc != null) {
                return desc;
            } else {
                Logger.warning("Unable to find declination for flag " + flags + ". Fallback on all");
                return resourceSet.findResource(ResourceType.ALL);
            }
        } catch (Exception e) {
            Logger.error("Error while finding declination for flag " + flags + ". Fallback on all", e);
            return resourceSet.findResource(ResourceType.ALL);
        }
    }

    /**
     * Replaces the stored ads and configs rather than merging them. Every placement in the
     * response gets both a native and an interstitial list, even when one is empty. So for a
     * listed placement without native ads, findBestNativeAd returns null instead of throwing. Ads
     * of any other type are dropped.
     */
    protected void applyPlacementResponse(LoadedData response) {

        synchronized (interstitialAds) {
            this.interstitialAds.clear();
            this.nativeAds.clear();

            for (String placementID : response.adsByPlacement.keySet()) {
                List<InterstitialAd> placementInterstitialAds = new ArrayList<>();
                List<NativeAd> placementNativeAds = new ArrayList<>();

                for (Ad ad : response.adsByPlacement.get(placementID)) {
                    // The casts depend on getAdType agreeing with the ad's actual class.
                    if (ad.getAdType() == AdType.INTERSTITIAL) {
                        placementInterstitialAds.add((InterstitialAd) ad);
                    } else if (ad.getAdType() == AdType.NATIVE) {
                        placementNativeAds.add((NativeAd) ad);
                    }
                }

                this.interstitialAds.put(placementID, placementInterstitialAds);
                this.nativeAds.put(placementID, placementNativeAds);
            }

            moduleConfigs.clear();
            moduleConfigs.putAll(response.moduleConditions);
            placementConfigs.clear();
            placementConfigs.putAll(response.placementConditions);
        }

        // Assigned by reference outside the lock. Later placement requests send this list.
        this.placements = response.placementIds;

        // Ads that should keep their cached resources are the response's unique ads plus any
        // extras the subclass returns. A null from getAdditionalResources adds nothing.
        List<Ad> allPossibleAds = new ArrayList<>(response.uniqueAds);
        List<Ad> additionalResources = getAdditionalResources();

        if (additionalResources != null) {
            allPossibleAds.addAll(additionalResources);
        }

        AdCache.removeUnusedResources(LifecycleManager.getInstance().getContext(), allPossibleAds);

        // Ensure that all resources are downloaded
        for (Resource resourceSet : response.resources) {
            // Cached resources mark their interstitial ads ready at once. Others download the ALL
            // declination with this loader as listener, and onLoaded does the marking later.
            if (AdCache.isResourceUpToDate(LifecycleManager.getInstance().getContext(), resourceSet, resourceSet.findResource(ResourceType.ALL))) {
                setAdsDownloaded(resourceSet);
            } else {
                WebserviceLauncher.launchResourceDownload(LifecycleManager.getInstance(), resourceSet, resourceSet.findResource(ResourceType.ALL), this);
            }
        }
    }


    /**
     * Runs the checks inside a StateListener handed to LifecycleManager.execute, and passes
     * results out through atomics. The order is: OFF state gives null, then ADS module conditions
     * if any are set, then conditions for makeKey(placement, NATIVE) if any are set, then an
     * unknown placement throws, and an empty list gives null. After that, the first ad passing
     * canDisplay wins. Unlike the interstitial path, readiness is not checked.
     */
    private NativeAd findBestNativeAd(final String placementReference) throws DisplayException {
        final AtomicBoolean placementUnknown = new AtomicBoolean(false);
        final AtomicReference<NativeAd> localBestNativeAd = new AtomicReference<>();

        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (state == State.OFF) {
                    Logger.debug("Find best native ad for placement called in state OFF");
                    return;
                }

                DisplayConditions moduleConfig = moduleConfigs.get(ModuleType.ADS);
                if (moduleConfig != null && !DisplayManager.getInstance().canDisplayForType(LifecycleManager.getInstance().getContext(), dataSource, ModuleType.ADS, moduleConfig)) {
                    Logger.debug("Module type is not matching the conditions");
                    return;
                }

                DisplayConditions placementTypeConfig = placementConfigs.get(ActionDispatcher.makeKey(placementReference, AdType.NATIVE));
                if (placementTypeConfig != null && !DisplayManager.getInstance().canDisplayForPlacement(
                        LifecycleManager.getInstance().getContext(), dataSource, placementTypeConfig, AdType.NATIVE, placementReference)) {
                    Logger.debug("Format/placement are not matching the conditions");
                    return;
                }

                List<NativeAd> placementAds = nativeAds.get(placementReference);
                if (placementAds == null) {
                    // A flag is used instead of throwing inside the listener, so the exception is
                    // raised in this method after execute returns.
                    placementUnknown.set(true);
                    return;
                }

                if (placementAds.isEmpty()) {
                    return;
                }

                NativeAd firstAd = null;

                for (NativeAd ad : placementAds) {
                    boolean currentlyDisplayable = DisplayManager.getInstance().canDisplay(LifecycleManager.getInstance().getContext(), dataSource, ad, placementReference);
                    if (currentlyDisplayable) {
                        firstAd = ad;
                        break;
                    }
                }

                localBestNativeAd.set(firstAd);
            }
        });

        if (placementUnknown.get()) {
            throw new DisplayException();
        }

        if (localBestNativeAd.get() == null) {
            Logger.debug("No native ad matching conditions available for this placement : " + placementReference);
            return null;
        } else {
            // The chosen ad is always consumed: it is removed from every placement, so a later
            // call cannot hand it out again.
            removeNativeAd(localBestNativeAd.get());
            return localBestNativeAd.get();
        }
    }

    /**
     * Returns ad of the specified Id
     *
     * @param id   the ad id
     * @param type the ad type
     * @return an Ad or null if not found
     */
    public Ad findAd(String id, AdType type) {
        // Linear search through every placement of the requested type, returning the first id
        // match. Types other than INTERSTITIAL and NATIVE get null.
        synchronized (interstitialAds) {
            if (type == AdType.INTERSTITIAL) {
                for (List<InterstitialAd> placementAds : this.interstitialAds.values()) {
                    for (InterstitialAd interstitialAd : placementAds) {
                        if (interstitialAd.getId().equals(id)) {
                            return interstitialAd;
                        }
                    }
                }
            } else if (type == AdType.NATIVE) {
                for (List<NativeAd> placementAds : this.nativeAds.values()) {
                    for (NativeAd nativeAd : placementAds) {
                        if (nativeAd.getId().equals(id)) {
                            return nativeAd;
                        }
                    }
                }
            }

            return null;
        }
    }
}
