/*
 * Stand-in for AdMob's CustomEventInterstitialListener (Google Mobile Ads SDK, not served as a
 * jar): the host's listener, with the members the SDK's adapter calls.
 */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {

    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    void onAdLeftApplication();
}
