package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Listener of a native ad load
 */
@Keep
public interface BatchNativeAdListener {

    /**
     * Fired when the native ad is loaded and its images are cached
     * @param nativeAd The loaded ad, in state READY
     */
    public void onAdReady(BatchNativeAd nativeAd);

    /**
     * Fired when the native ad could not be loaded
     * @param nativeAd The ad (null if the app passed none)
     * @param error The loading error
     */
    public void onFailToLoadNativeAd(BatchNativeAd nativeAd, BatchAdsError error);
}
