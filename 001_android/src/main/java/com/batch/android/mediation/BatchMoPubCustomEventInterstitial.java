/*
 * Adapts MoPub's custom interstitial event to Batch ads, always on the "DEFAULT" placement.
 * loadInterstitial stores the MoPub listener and the activity, then loads the placement and
 * reports loaded or failed. showInterstitial displays the placement on that stored activity and
 * turns Batch display callbacks into MoPub listener calls, so loading must come first.
 * onInvalidate clears both fields, and every callback checks the listener for null, so later
 * callbacks do nothing.
 */
package com.batch.android.mediation;

import android.app.Activity;
import android.content.Context;

import com.batch.android.AdDisplayListener;
import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchInterstitialListener;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class BatchMoPubCustomEventInterstitial extends CustomEventInterstitial {

    private CustomEventInterstitial.CustomEventInterstitialListener listener;
    private Activity activity;

    /*
     * Abstract methods from CustomEventInterstitial
     */

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The listener is kept even when the context check below throws, because it is assigned
        // first.
        this.listener = listener;

        // Only an Activity works here, since showInterstitial passes the saved activity to
        // displayInterstitial. Other contexts throw IllegalStateException.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            throw new IllegalStateException("Batch Mopub mediation : Context is not an activity");
        }

        Batch.Ads.loadInterstitial("DEFAULT", new BatchInterstitialListener() {
            @Override
            public void onInterstitialReady(String placementReference) {
                // The outer field is read instead of the captured parameter, so callbacks after
                // onInvalidate are dropped.
                if (BatchMoPubCustomEventInterstitial.this.listener != null) {
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialLoaded();
                }
            }

            @Override
            public void onFailedToLoadInterstitial(String placementReference, BatchAdsError error) {
                if (BatchMoPubCustomEventInterstitial.this.listener != null) {
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialFailed(toMoPubErrorCode(error));
                }
            }
        });
    }

    @Override
    protected void onInvalidate() {
        listener = null;
        activity = null;
    }

    @Override
    protected void showInterstitial() {
        Batch.Ads.displayInterstitial(activity, "DEFAULT", new AdDisplayListener() {
            @Override
            public void onNoAdDisplayed() {
                // If nothing is displayed, shown and dismissed are sent back to back, so MoPub
                // still gets a closed show cycle.
                if (BatchMoPubCustomEventInterstitial.this.listener != null) {
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialShown();
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialDismissed();
                }
            }

            @Override
            public void onAdDisplayed() {
                if (BatchMoPubCustomEventInterstitial.this.listener != null) {
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialShown();
                }
            }

            @Override
            public void onAdClosed() {
                if (BatchMoPubCustomEventInterstitial.this.listener != null) {
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialDismissed();
                }
            }

            // Cancellation has no MoPub counterpart here and is ignored.
            @Override
            public void onAdCancelled() {
            }

            @Override
            public void onAdClicked() {
                // A click is also reported as leaving the application.
                if (BatchMoPubCustomEventInterstitial.this.listener != null) {
                    BatchMoPubCustomEventInterstitial.this.listener.onInterstitialClicked();
                    BatchMoPubCustomEventInterstitial.this.listener.onLeaveApplication();
                }
            }
        });
    }

    /**
     * Helper to get the MoPub Error code from BatchAdsError
     * @param error
     * @return The MoPub ErrorCode
     */
    private static MoPubErrorCode toMoPubErrorCode(BatchAdsError error) {
        // Only NETWORK_ERROR and NO_AD_AVAILABLE have their own MoPub codes; every other Batch
        // error, UNKNOWN_PLACEMENT included, becomes UNSPECIFIED.
        switch (error) {
            case NETWORK_ERROR:
                return MoPubErrorCode.NETWORK_TIMEOUT;
            case NO_AD_AVAILABLE:
                return MoPubErrorCode.NO_FILL;
            default:
                return MoPubErrorCode.UNSPECIFIED;
        }
    }
}
