/*
 * Shows one interstitial ad full screen, reading the ad and its placement from the launch intent.
 * A static flag shared by all instances lets only one instance render at a time; a launch that
 * finds it taken reports no ad and finishes. A fresh launch locks the screen to its current
 * orientation, binds a layout builder and reports an impression. A restored instance does not
 * render again: it reports cancel and close, then finishes.
 */
package com.batch.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.batch.android.ads.Ad;
import com.batch.android.ads.AdLayout;
import com.batch.android.ads.AdLayoutBuilder;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.annotation.Keep;
import com.batch.android.e.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity that handle the fullscreen
 * Ad rendering
 */
@Keep
public final class AdActivity extends Activity {
    
    // Intent key used to get the ad from intent
    public static final String AD_KEY       = "ba_ad";
    
    // Intent key used to get the ad placement
    public static final String PLACEMENT_KEY = "ba_placement";
    
    /**
     * Ad already shown
     * This value is shared between all AdActivity instances
     */
    private static AtomicBoolean adAlreadyShown = new AtomicBoolean(false);
    
    // Activity recreation flag
    private static final String RECREATION_KEY = "activityRecreation";
    
    // Bundle keys used for Ad recreation
    private static final String SAVED_AD_KEY    = "savedAd";
    private static final String SAVED_PLACEMENT_KEY = "savedPlacement";
    
    /**
     * Set only after the layout is parsed and inflated, so null in onDestroy means nothing was
     * bound and there is nothing to release.
     */
    private AdLayoutBuilder displayController;
    
    // The Ad being displayed
    private InterstitialAd ad;
    
    // The ad's placement
    private String placement;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The recreation branch is chosen only when onSaveInstanceState stored the flag, so a
        // fresh launch with an unrelated bundle still renders.
        super.onCreate(savedInstanceState);
        
        // Check if it's a recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean(RECREATION_KEY, false)) {
            // It's a recreation: cancel and close the ad
            try {
                // A missing or wrongly typed saved ad throws, and the catch finishes without
                // reporting cancel or close.
                this.ad = (InterstitialAd)savedInstanceState.getSerializable(SAVED_AD_KEY);
                if (this.ad == null) {
                    throw new NullPointerException("Ad is null");
                }
                
                this.placement = savedInstanceState.getString(SAVED_PLACEMENT_KEY);
                if (this.placement == null) {
                    throw new NullPointerException("Placement is null");
                }
                
                // A restored ad is counted as cancelled, then dismissAd reports close and frees
                // the shared flag, the same event order as a back press.
                ActionDispatcher.getInstance().trackCancel(this.ad, this.placement);
                dismissAd();
                
            } catch (Exception e) {
                Logger.error("Error while finishing ad display after activity recreation", e);
                releaseAndFinish();
            }
        } else {
            // New instance
            
            // Check if an ad was already shown
            if (adAlreadyShown.compareAndSet(false, true)) {
                
                // Check screen rotation
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Configuration config = getResources().getConfiguration();
                // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270,
                // means the device's natural orientation is landscape, so each rotation maps to a
                // different fixed orientation.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                if((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || 
                        (config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                    
                    switch(rotation) {
                        case Surface.ROTATION_0:
                            // Example: landscape at rotation 0 locks LANDSCAPE, and portrait at
                            // rotation 90 locks REVERSE_PORTRAIT, keeping the screen as it is now.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        case Surface.ROTATION_180:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                    }
                    
                } else {
                    
                    switch(rotation) {
                        case Surface.ROTATION_0:
                            // On a naturally portrait device rotation 0 is PORTRAIT and 90 is
                            // LANDSCAPE. Locking stops later rotations from changing the ad's
                            // orientation.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case Surface.ROTATION_180:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                    }
                    
                }
                
                
                try {
                    this.ad = (InterstitialAd)getIntent().getSerializableExtra(AD_KEY);
                    
                    AdLayout layout = AdLayout.parse(this.ad.getLayoutId());
                    
                    // Read after AdLayout.parse, which gives null for an unknown layout, so only a
                    // null ad extra reaches trackNoAd with a null placement.
                    this.placement  = getIntent().getStringExtra(PLACEMENT_KEY);
                    
                    // A null layout from AdLayout.parse throws here. By then the placement has
                    // been read, so the catch reports no ad with both values.
                    setContentView(layout.getLayoutResId());
                    this.displayController = layout.newBuilder();
                    displayController.bind(this, ad, placement);
                    
                    // The impression is reported only once bind has returned without throwing.
                    ActionDispatcher.getInstance().trackImpression(ad, placement);
                    
                } catch (Exception e) {
                    Logger.error("Error while creating Ad activity", e);
                    ActionDispatcher.getInstance().trackNoAd(ad, placement);
                    // Freeing the flag lets the next display attempt launch a new instance.
                    releaseAndFinish();
                }
                
            } else {
                // Ad already shown (!)
                // Calling trackNoAd anyway
                try {
                    // The flag stays set because the instance that owns it is still showing.
                    // Reporting is best effort, and its failures are ignored.
                    ActionDispatcher.getInstance().trackNoAd((Ad)getIntent().getSerializableExtra(AD_KEY), getIntent().getStringExtra(PLACEMENT_KEY));
                } catch (Exception ignored) {}
                
                Logger.debug("AdActivity already shown, aborting");
                Logger.error(false, "Batch.Ads.display : a runtime error ocurred during ad display, please report it.");
                finish();
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The marker makes the next onCreate treat the bundle as a recreation rather than a new
        // display.
        super.onSaveInstanceState(outState);
        
        // Useful to detect from the Bundle that it is an Activity recreation
        outState.putBoolean(RECREATION_KEY, true);
        
        // Put the Ad and Placement in the Bundle
        outState.putSerializable(SAVED_AD_KEY, ad);
        // Read back with getString in the recreation branch; a null here makes that branch finish
        // without tracking.
        outState.putSerializable(SAVED_PLACEMENT_KEY, placement);
    }
    
    @Override
    protected void onDestroy() {
        // Fields are cleared in finally, so a failing release still ends in super.onDestroy. The
        // shown flag is not touched here.
        try {
            if (displayController != null) {
                displayController.release(this, ad, placement);
            }
        } catch (Exception e) {
            Logger.error("Error while destroying AdActivity", e);
        } finally {
            ad               = null;
            placement        = null;
            displayController = null;
            super.onDestroy();
        }
    }
    
    /**
     * Reports cancel before close and frees the flag before the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Dismiss
        ActionDispatcher.getInstance().trackCancel(ad, placement);
        ActionDispatcher.getInstance().trackClose(ad, placement);
        
        adAlreadyShown.set(false);
        super.onBackPressed();
    }
    
    /**
     * Close the Ad
     */
    public void dismissAd() {
        // Also reached from the recreation branch of onCreate, where close follows the cancel
        // report.
        ActionDispatcher.getInstance().trackClose(ad, placement);
        releaseAndFinish();
    }
    
    
    /**
     * Reset the shown flag and finish
     */
    private void releaseAndFinish() {
        // The flag is reset before finish so that a display requested while this instance closes
        // can claim it.
        adAlreadyShown.set(false);
        finish();
    }
}
