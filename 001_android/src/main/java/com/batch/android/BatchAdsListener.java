package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * The Ads module listener
 * @deprecated Use {@link BatchInterstitialListener} instead.
 */
@Deprecated
@Keep
public interface BatchAdsListener {
    
    /**
     * Fired when an ad is available for a placement
     * @param placement The placement reference
     */
    public void onAdAvailableForPlacement(String placement);
    
    /**
     * Fired when loading failed for a placement
     * @param placement The placement reference
     * @param error The loading error
     */
    public void onFailToLoadAdForPlacement(String placement, BatchAdsError error);

}
