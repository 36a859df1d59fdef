/*
 * Adapts AdMob's custom interstitial event API to Batch ads, always using the "DEFAULT" placement.
 * requestInterstitialAd stores the AdMob listener and the activity, then loads the placement and
 * reports readiness or failure. showInterstitial displays the placement on that stored activity
 * and turns Batch display callbacks into AdMob listener calls. So requestInterstitialAd must run
 * first. onDestroy clears both fields, and every callback checks the listener for null, so later
 * callbacks do nothing.
 */
package com.batch.android.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.batch.android.AdDisplayListener;
import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchInterstitialListener;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class BatchAdMobCustomEventInterstitial implements CustomEventInterstitial {

    private CustomEventInterstitialListener listener;
    private Activity activity;

    @Override
    public void onDestroy() {
        listener = null;
        activity = null;
    }

    @Override
    public void onPause() {
        // Nothing
    }

    @Override
    public void onResume() {
        // Nothing
    }

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // The listener is stored before the context check, so it stays set even when a
        // non-Activity context makes this method throw.
        this.listener = listener;

        // An Activity is required because showInterstitial hands the saved activity to
        // displayInterstitial. Any other context throws IllegalStateException.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            throw new IllegalStateException("Batch AdMob mediation : Context is not an activity");
        }

        Batch.Ads.loadInterstitial("DEFAULT", new BatchInterstitialListener() {
            @Override
            public void onInterstitialReady(String placementReference) {
                // Callbacks read the outer field rather than the captured parameter, so once
                // onDestroy nulls it they report nothing.
                if (BatchAdMobCustomEventInterstitial.this.listener != null) {
                    BatchAdMobCustomEventInterstitial.this.listener.onAdLoaded();
                }
            }

            @Override
            public void onFailedToLoadInterstitial(String placementReference, BatchAdsError error) {
                if (BatchAdMobCustomEventInterstitial.this.listener != null) {
                    BatchAdMobCustomEventInterstitial.this.listener.onAdFailedToLoad(toAdMobErrorCode(error));
                }
            }
        });
    }

    @Override
    public void showInterstitial() {
        Batch.Ads.displayInterstitial(activity, "DEFAULT", new AdDisplayListener() {
            @Override
            public void onNoAdDisplayed() {
                // When no ad is shown, opened and closed are reported back to back, so AdMob still
                // gets an open followed by a close.
                if (BatchAdMobCustomEventInterstitial.this.listener != null) {
                    BatchAdMobCustomEventInterstitial.this.listener.onAdOpened();
                    BatchAdMobCustomEventInterstitial.this.listener.onAdClosed();
                }
            }

            @Override
            public void onAdDisplayed() {
                if (BatchAdMobCustomEventInterstitial.this.listener != null) {
                    BatchAdMobCustomEventInterstitial.this.listener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (BatchAdMobCustomEventInterstitial.this.listener != null) {
                    BatchAdMobCustomEventInterstitial.this.listener.onAdClosed();
                }
            }

            // A cancelled display is not reported to AdMob at all.
            @Override
            public void onAdCancelled() {
            }

            @Override
            public void onAdClicked() {
                if (BatchAdMobCustomEventInterstitial.this.listener != null) {
                    // A click is reported both as a click and as leaving the application.
                    BatchAdMobCustomEventInterstitial.this.listener.onAdClicked();
                    BatchAdMobCustomEventInterstitial.this.listener.onAdLeftApplication();
                }
            }
        });
    }

    /**
     * Helper to get the AdMob Error code from BatchAdsError
     * @param error
     * @return The AdMob ErrorCode
     */
    private static int toAdMobErrorCode(BatchAdsError error) {
        // Three Batch errors have their own AdMob code; any other value falls to the default of 0.
        // For example, NETWORK_ERROR gives 2.
        switch (error) {
            case NO_AD_AVAILABLE:
                return 3; // no fill
            case NETWORK_ERROR:
                return 2; // network error
            case UNKNOWN_PLACEMENT:
                return 1; // invalid request
            default:
                return 0; // internal error
        }
    }
}
