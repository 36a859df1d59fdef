/*
 * Interstitial loader that requests placements when it is built, after an interstitial is
 * consumed, and after any ad expires, always through the shared single-thread executor. findBestAd
 * picks the first interstitial for a placement that passes the display conditions and whose
 * resources are marked ready by setAdsDownloaded.
 */
package com.batch.android.a.b;

import com.batch.android.FailReason;
import com.batch.android.WebserviceLauncher;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.ads.Ad;
import com.batch.android.ads.StatsStorage;
import com.batch.android.ads.AdType;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.e.Logger;
import com.batch.android.display.DisplayConditions;
import com.batch.android.display.DisplayManager;
import com.batch.android.display.ModuleType;
import com.batch.android.loader.LoadedData;
import com.batch.android.loader.ResourceInfo;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.lifecycle.State;
import com.batch.android.lifecycle.StateListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Ad loader implementation. The ads loaded are of {@link AdType#INTERSTITIAL} type
 */
public final class InterstitialAdLoader extends AbstractAdLoader {

    /**
     * The super constructor runs first, so the placement ids copied from previousLoader go out
     * with this initial request. The request carries a null placement reference and is queued on
     * the executor.
     */
    public InterstitialAdLoader(StatsStorage dataSource, AbstractAdLoader previousLoader) {
        super(dataSource, previousLoader);
        loadPlacement(null);
    }

    /**
     * Only consuming an interstitial triggers a reload. The posted task does nothing once destroy
     * has been called.
     */
    @Override
    public void onAdConsumed(Ad ad, final String placementReference) {
        if (ad.getAdType() == AdType.INTERSTITIAL) {
            LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
                @Override
                public void run() {
                    if (isFinished()) {
                        return;
                    }
                    loadPlacement(placementReference);
                }
            });
        }
    }

    @Override
    public void onAdExpired(final Ad ad, final String placementReference) {
        LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
            @Override
            public void run() {
                if (isFinished()) {
                    return;
                }
                loadPlacement(placementReference);
            }
        });
    }

    /**
     * The webservice runs in place inside the executor task, so placement requests from this
     * loader run one at a time. The true argument marks the caller as an interstitial loader. A
     * failure is only logged, and the current ads stay in place.
     */
    private void loadPlacement(final String placementReference) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WebserviceLauncher
                        .createPlacementWebservice(
                                LifecycleManager.getInstance(), placements, placementReference, buildCurrentState(), true, AdType.INTERSTITIAL, new ResourceInfo() {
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
                                        Logger.error("Error on PlacementWebservice, reason : " + reason);
                                    }
                                }).run();

            }
        });

    }

    @Override
    public InterstitialAd findBestAd(final String placementReference, boolean consume) {
        final AtomicReference<InterstitialAd> localBestAd = new AtomicReference<>();

        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (state == State.OFF) {
                    Logger.debug("Find best ad for placement called in state OFF");
                    return;
                }

                DisplayConditions moduleConfig = moduleConfigs.get(ModuleType.ADS);
                if (moduleConfig != null && !DisplayManager.getInstance().canDisplayForType(LifecycleManager.getInstance().getContext(), dataSource, ModuleType.ADS, moduleConfig)) {
                    Logger.debug("Module type is not matching the conditions");
                    return;
                }

                DisplayConditions placementTypeConfig = placementConfigs.get(ActionDispatcher.makeKey(placementReference, AdType.INTERSTITIAL));
                if (placementTypeConfig != null && !DisplayManager.getInstance().canDisplayForPlacement(LifecycleManager.getInstance().getContext(), dataSource, placementTypeConfig, AdType.INTERSTITIAL, placementReference)) {
                    Logger.debug("Format/placement are not matching the conditions");
                    return;
                }

                List<InterstitialAd> placementAds = interstitialAds.get(placementReference);
                if (placementAds == null) {
                    Logger.debug("No ads are available for this placement : " + placementReference);
                    return;
                }

                InterstitialAd firstAd = null;
                for (InterstitialAd ad : placementAds) {
                    if (DisplayManager.getInstance().canDisplay(LifecycleManager.getInstance().getContext(), dataSource, ad, placementReference)) {
                        if (ad.isReady()) {
                            firstAd = ad;
                            break;
                        }
                    }
                }

                localBestAd.set(firstAd);
            }

        });

        if (localBestAd.get() == null) {
            Logger.debug("No ads matching conditions available for this placement : " + placementReference);
        } else {
            if (consume) {
                removeInterstitialAd(localBestAd.get());
            }
        }

        return localBestAd.get();
    }

    @Override
    protected List<Ad> getAdditionalResources() {
        return null;
    }

}
