package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Listener of interstitial loads
 */
@Keep
public interface BatchInterstitialListener
{
    /**
     * An interstitial is ready to be displayed for the placement
     */
    void onInterstitialReady(String placementReference);

    /**
     * No interstitial could be loaded for the placement
     */
    void onFailedToLoadInterstitial(String placementReference, BatchAdsError error);
}
