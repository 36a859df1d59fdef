package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Listener of an interstitial display
 */
@Keep
public interface AdDisplayListener {

    /**
     * Fired when no ad could be displayed
     */
    public void onNoAdDisplayed();

    /**
     * Fired when the ad is on screen
     */
    public void onAdDisplayed();

    /**
     * Fired when the ad is closed, by the user or after a click
     */
    public void onAdClosed();

    /**
     * Fired when the user dismissed the ad with the back key
     */
    public void onAdCancelled();

    /**
     * Fired when the user clicked the ad
     */
    public void onAdClicked();
}
