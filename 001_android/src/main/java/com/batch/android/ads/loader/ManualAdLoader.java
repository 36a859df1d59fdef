/*
 * Loads interstitial ads on request for a named placement and keeps each loaded ad in its own
 * per-placement map, apart from the interstitialAds lists. Construction copies that map from a
 * previous ManualAdLoader and queues a placement fetch whose response is applied once the
 * lifecycle reaches READY. Each loadForPlacement call queues a request that is answered, in order,
 * from the map, from a displayable ad already known, or from a fetch for that one placement. Ads
 * not yet downloaded get a resource download first. Results reach the listener on the main thread
 * and are dropped if the loader has finished by then.
 */
package com.batch.android.ads.loader;

import com.batch.android.BatchAdsError;
import com.batch.android.BatchInterstitialListener;
import com.batch.android.FailReason;
import com.batch.android.WebserviceLauncher;
import com.batch.android.a.b.AbstractAdLoader;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdType;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.ads.StatsStorage;
import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;
import com.batch.android.e.Logger;
import com.batch.android.e.WebserviceTask;
import com.batch.android.display.DisplayConditions;
import com.batch.android.display.DisplayManager;
import com.batch.android.display.ModuleType;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.lifecycle.State;
import com.batch.android.lifecycle.StateListener;
import com.batch.android.loader.LoadedData;
import com.batch.android.loader.ResourceInfo;
import com.batch.android.loader.ResourceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  This AdLoader is slightly different: manually loading interstitials are stored in an internal cache, and not in the list
 */
public class ManualAdLoader extends AbstractAdLoader
{
    /*
        Requests
     */

    /**
     * {@link ManualAdLoader} internal placement request helper
     */
    private static class PlacementRequest
    {
        /**
         * Placement requested
         */
        public String placement;

        /**
         * Listener for callbacks
         */
        public BatchInterstitialListener listener;

        public PlacementRequest(String placement, BatchInterstitialListener listener)
        {
            this.placement = placement;
            this.listener = listener;
        }
    }

    /*
        Internal storage
     */

    /**
     * Map containing ads loaded with loadForPlacement calls.
     */
    private Map<String, InterstitialAd> interstitials;

    /**
     * Public constructor
     */
    public ManualAdLoader(StatsStorage dataSource, AbstractAdLoader previousLoader)
    {
        super(dataSource, previousLoader);
        // Wrapped in a synchronized map because it is read and written from the executor task,
        // from runnables deferred until READY and from download callbacks.
        this.interstitials = Collections.synchronizedMap(new HashMap<String, InterstitialAd>());

        // Reuse data from previous loader if possible
        if (previousLoader != null && previousLoader instanceof ManualAdLoader) {
            ManualAdLoader manual = (ManualAdLoader) previousLoader;
            // Entries are copied into this loader's own map, so ads already loaded for a placement
            // stay available and later removals here leave the previous loader's map untouched.
            interstitials.putAll(manual.interstitials);
        }

        // This first fetch has no listener behind it: a success only updates the loader's data,
        // and a failure is only logged.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final ResourceInfo placementFetchInfo = new ResourceInfo()
                {
                    @Override
                    public void onLoaded(final LoadedData loadedData)
                    {
                        // Applying the response is deferred until the lifecycle is READY, so it
                        // may run after this callback returns and on another thread.
                        LifecycleManager.getInstance().runWhenState(State.READY, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                applyPlacementResponse(loadedData);
                            }
                        });
                    }

                    @Override
                    public void onFailed(FailReason reason)
                    {
                        Logger.error("Error on PlacementWebservice, reason : " + reason);
                    }
                };

                // The null placement argument makes this a general fetch, while load passes
                // request.placement to ask for one placement.
                WebserviceTask webserviceTask = WebserviceLauncher.createPlacementWebservice(LifecycleManager.getInstance(), placements, null, buildCurrentState(), false, AdType.INTERSTITIAL, placementFetchInfo);
                // The task runs on the executor thread itself, so the executor is busy with this
                // fetch until run returns.
                webserviceTask.run();
            }
        });
    }

    /*
        AdLoader API
     */

    public void loadForPlacement(final String placement, final BatchInterstitialListener listener)
    {
        final PlacementRequest request = new PlacementRequest(placement, listener);

        try {
            // If the executor refuses the task, the request is dropped with a warning and the
            // listener gets no callback at all.
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    load(request);
                }
            });
        } catch (RejectedExecutionException ignored) {
            Logger.warning("loadForPlacement called after ad loader finished");
        }
    }

    private void load(final PlacementRequest request)
    {
        // Checked again here because the loader can finish between queueing the request and
        // running it, and a finished loader gives no callback.
        if (isFinished()) {
            Logger.warning("Abording query for placement " + request.placement + ". AdLoader finished");
            return;
        }

        // Ensure validity
        if (request.placement.length() == 0 || request.placement.length() > 200) {
            notifyFailure(request, BatchAdsError.UNKNOWN_PLACEMENT);
            return;
        }

        // Search in cache
        Ad ad = interstitials.get(request.placement);
        // An ad found in the map is reported ready at once, without running the display condition
        // checks in findBestAd again.
        if (ad != null) {
            notifyReady(ad, request);
            return;
        }

        // Find matching ad
        InterstitialAd interstitial = findBestAd(request.placement);
        if (interstitial != null) {
            if (interstitial.isReady()) {
                // Already downloaded
                cache(request.placement, interstitial);
                notifyReady(interstitial, request);
            } else {
                loadResources(request, interstitial);
            }
            return;
        }

        // No matching ad found, query
        ResourceInfo placementFetchInfo = new ResourceInfo()
        {
            @Override
            public void onLoaded(final LoadedData loadedData)
            {
                LifecycleManager.getInstance().runWhenState(State.READY, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        applyPlacementResponse(loadedData);

                        // Since we fetched data from server, reject the request if placement is not even present in data
                        if (!interstitialAds.containsKey(request.placement)) {
                            // The two failures differ: a placement missing from the fetched data
                            // gives UNKNOWN_PLACEMENT, while a placement that is present but has
                            // no ad passing the display checks gives NO_AD_AVAILABLE.
                            notifyFailure(request, BatchAdsError.UNKNOWN_PLACEMENT);
                            return;
                        }

                        InterstitialAd interstitial = findBestAd(request.placement);
                        if (interstitial != null) {
                            if (interstitial.isReady()) {
                                // Already downloaded
                                cache(request.placement, interstitial);
                                notifyReady(interstitial, request);
                            } else {
                                // Download image/content then notify
                                loadResources(request, interstitial);
                            }
                        } else {
                            notifyFailure(request, BatchAdsError.NO_AD_AVAILABLE);
                        }
                    }
                });
            }

            @Override
            public void onFailed(FailReason reason)
            {
                // Only FailReason.NETWORK_ERROR maps to BatchAdsError.NETWORK_ERROR; every other
                // reason becomes UNEXPECTED_ERROR.
                notifyFailure(request, reason == FailReason.NETWORK_ERROR ? BatchAdsError.NETWORK_ERROR : BatchAdsError.UNEXPECTED_ERROR);
                Logger.error("Error on PlacementWebservice, reason : " + reason);
            }
        };

        WebserviceTask webserviceTask = WebserviceLauncher.createPlacementWebservice(LifecycleManager.getInstance(), placements, request.placement, buildCurrentState(), false, AdType.INTERSTITIAL, placementFetchInfo);
        // The fetch runs on the executor thread, but the listener is called later, from the
        // runnable that runWhenState starts once the state is READY.
        webserviceTask.run();
    }

    /*
        Ad handling
     */

    @Override
    public void onAdConsumed(Ad ad, String placement)
    {
        // Nothing
    }

    /**
     * Ads in the interstitials map are not touched by these callbacks; within this class they
     * leave the map only through findBestAd with consume set.
     */
    @Override
    public void onAdExpired(Ad ad, String placement)
    {
        // Nothing
    }

    @Override
    public InterstitialAd findBestAd(String placement, boolean consume)
    {
        // Only the map is consulted: consume true removes the ad so it is not handed out twice,
        // false just reads it; either way null means nothing is cached for the placement.
        return consume ? interstitials.remove(placement) : interstitials.get(placement);
    }

    @Override
    protected List<Ad> getAdditionalResources()
    {
        // Returns a new list, so callers can't change the map through it.
        return new ArrayList<Ad>(interstitials.values());
    }

    /**
     * Retrieve the best ad for the given placement, if any.
     */
    private InterstitialAd findBestAd(final String placement)
    {
        // Find ad. The AtomicReference holds the result set by the listener
        final AtomicReference<InterstitialAd> ref = new AtomicReference<>();
        // execute runs the listener before it returns, so the result can be read right after.
        LifecycleManager.getInstance().execute(new StateListener()
        {
            @Override
            public void onState(State state)
            {
                // In state OFF the reference stays empty and the method returns null.
                if (state == State.OFF) {
                    Logger.debug("Find best ad for placement called in state OFF");
                    return;
                }

                // Ensure we can display the ads of this app
                DisplayConditions conditions = moduleConfigs.get(ModuleType.ADS);
                // A null conditions entry means no module-level restriction, so only a present
                // entry that fails can stop the search.
                if (conditions != null && !DisplayManager.getInstance().canDisplayForType(LifecycleManager.getInstance().getContext(), dataSource, ModuleType.ADS, conditions)) {
                    Logger.debug("Module type is not matching the conditions");
                    return;
                }

                // Ensure we can display for this placement
                DisplayConditions placementCond = placementConfigs.get(ActionDispatcher.makeKey(placement, AdType.INTERSTITIAL));
                // The placement conditions are looked up under a key built from the placement name
                // and the interstitial ad type.
                if (placementCond != null && !DisplayManager.getInstance().canDisplayForPlacement(LifecycleManager.getInstance().getContext(), dataSource, placementCond, AdType.INTERSTITIAL, placement)) {
                    Logger.debug("Format/placement are not matching the conditions");
                    return;
                }

                // Retrieve available ads for placement
                List<InterstitialAd> ads = interstitialAds.get(placement);
                // A placement absent from interstitialAds yields null, which load treats as not
                // found and answers with a fetch.
                if (ads == null) {
                    Logger.debug("No interstitials are available for this placement : " + placement);
                    return;
                }

                // Find first ad that can be displayed
                for (InterstitialAd interstitial : ads) {
                    // The first ad in list order that passes wins and later ones are not checked:
                    // with ads [A, B], if A fails and B passes, B is returned.
                    if (DisplayManager.getInstance().canDisplay(LifecycleManager.getInstance().getContext(), dataSource, interstitial, placement)) {
                        ref.set(interstitial);
                        return;
                    }
                }
            }
        });

        // A null result here covers every early return above as well as a list where no ad passes.
        if (ref.get() == null) {
            Logger.debug("No interstitials matching conditions available for this placement : " + placement);
        }

        return ref.get();
    }

    /**
     * Register the interstitial and cache it for the placement
     */
    private void cache(String placement, Ad ad)
    {
        // Ads of any other type are ignored and neither removed nor cached.
        if (ad.getAdType() == AdType.INTERSTITIAL) {
            removeInterstitialAd((InterstitialAd) ad);
            interstitials.put(placement, (InterstitialAd) ad);
        }
    }

    /**
     * Load ad resource
     */
    private void loadResources(final PlacementRequest request, final Ad ad)
    {
        ResourceListener loaderListener = new ResourceListener()
        {
            @Override
            public void onLoaded(final Resource resource, ResourceDescriptor descriptor)
            {
                // The resource is marked downloaded before caching, so the ad can be found as
                // ready afterwards.
                setAdsDownloaded(resource);
                cache(request.placement, ad);
                notifyReady(ad, request);
            }

            @Override
            public void onFailed(Resource resource, ResourceDescriptor descriptor, FailReason reason)
            {
                notifyFailure(request, reason == FailReason.NETWORK_ERROR ? BatchAdsError.NETWORK_ERROR : BatchAdsError.UNEXPECTED_ERROR);
            }
        };

        // The ALL resource type of the ad's resource set is what gets downloaded.
        WebserviceTask task = WebserviceLauncher.createResourceDownload(LifecycleManager.getInstance(), ad.getResourceSet(), ad.getResourceSet().findResource(ResourceDescriptor.ResourceType.ALL), loaderListener);

        if (task != null) {
            task.run();
        } else {
            // Without a download task the request fails at once with UNEXPECTED_ERROR.
            notifyFailure(request, BatchAdsError.UNEXPECTED_ERROR);
        }
    }

    /*
        Placement data export
     */

    @Override
    protected JSONArray buildInterstitialModules(String placementKey) throws JSONException
    {
        JSONArray ads = new JSONArray();

        // Locking on interstitialAds guards the lists; the interstitials map guards each of its own
        // calls.
        synchronized (interstitialAds) {
            // Add cached interstitial first
            if (interstitials.get(placementKey) != null) {
                // The cached ad goes first and is built with the flag true; the listed ads follow
                // with false.
                ads.put(buildAdJson(interstitials.get(placementKey), true));
            }

            // Then add ads
            if (interstitialAds.get(placementKey) != null) {
                for (Ad ad : interstitialAds.get(placementKey)) {
                    ads.put(buildAdJson(ad, false));
                }
            }
        }

        return ads;
    }

    @Override
    protected Collection<String> getInterstitialPlacements()
    {
        Set<String> ids;

        synchronized (interstitialAds) {
            ids = new HashSet<>(interstitialAds.keySet());
            // Merging into one set removes duplicates: {"home"} from the lists and {"home", "end"}
            // from the map give {"home", "end"}.
            ids.addAll(interstitials.keySet());
        }

        return ids;
    }

    /*
        Callbacks
     */

    /**
     * Notify the listener that the ad is ready
     */
    private void notifyReady(Ad ad, final PlacementRequest request)
    {
        // Both callbacks are posted to the main thread, and isFinished is checked when they run,
        // not when they are posted.
        LifecycleManager.getInstance().postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinished()) {
                    Logger.warning("ManualAdLoader success callback reached while finished");
                    return;
                }

                // The listener receives only the placement name, not the ad itself.
                request.listener.onInterstitialReady(request.placement);
            }
        });
    }

    /**
     * Notify listener of failure
     */
    private void notifyFailure(final PlacementRequest request, final BatchAdsError error)
    {
        LifecycleManager.getInstance().postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinished()) {
                    Logger.warning("ManualAdLoader failure callback reached while finished");
                    return;
                }

                request.listener.onFailedToLoadInterstitial(request.placement, error);
            }
        });
    }
}
