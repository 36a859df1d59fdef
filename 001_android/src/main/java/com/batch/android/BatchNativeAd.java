package com.batch.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.batch.android.ads.AdCache;
import com.batch.android.ads.NativeAd;
import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.annotation.Keep;
import com.batch.android.e.Logger;

/**
 * A native ad of a placement, loaded with Batch.Ads.loadNativeAd. Once READY the app reads its
 * content, shows it in its own views and reports it shown and clicked.
 */
@Keep
public class BatchNativeAd {

    /**
     * Load state
     */
    @Keep
    public enum State {
        NOT_LOADED, LOADING, READY, LOAD_FAILED
    }

    private final String placementReference;

    private volatile State state = State.NOT_LOADED;

    private volatile NativeAd ad;

    /**
     * @param placementReference The placement to load an ad for
     */
    public BatchNativeAd(String placementReference) {
        this.placementReference = placementReference;
    }

    public String getPlacementReference() {
        return placementReference;
    }

    public State getState() {
        return state;
    }

    /**
     * Internal: set by the loader
     */
    public void _setState(State state) {
        this.state = state;
    }

    /**
     * Internal: the loaded ad, set by the loader
     */
    public void _setInternalData(NativeAd ad) {
        if (ad == null) {
            throw new NullPointerException("ad==null");
        }
        this.ad = ad;
    }

    /**
     * @return The title, null until READY
     */
    public String getTitle() {
        return isReady() ? ad.getTitle() : null;
    }

    /**
     * @return The description, null until READY
     */
    public String getDescription() {
        return isReady() ? ad.getDescription() : null;
    }

    /**
     * @return The call to action text, null until READY
     */
    public String getCallToAction() {
        return isReady() ? ad.getCallToAction() : null;
    }

    /**
     * @return The rating (0 to 5), 0 until READY
     */
    public double getRating() {
        return isReady() ? ad.getRating() : 0;
    }

    /**
     * @return The cached icon, null until READY
     */
    public Bitmap getIcon(Context context) {
        return isReady() ? AdCache.loadCachedBitmap(context.getApplicationContext(), ad.getIconPath(), ad) : null;
    }

    /**
     * @return The cached image, null until READY or when the ad has none (loaded without creative)
     */
    public Bitmap getImage(Context context) {
        return isReady() && ad.getImagePath() != null ? AdCache.loadCachedBitmap(context.getApplicationContext(), ad.getImagePath(), ad) : null;
    }

    /**
     * Report that the app showed the ad
     */
    public void reportShown() {
        if (isReady()) {
            ActionDispatcher.getInstance().trackImpression(ad, placementReference);
        }
    }

    /**
     * Report that the user clicked the ad
     * @return The URL for the app to open, null until READY
     */
    public Uri reportClicked() {
        if (!isReady()) {
            return null;
        }
        ActionDispatcher.getInstance().trackClick(ad, placementReference);
        return ActionDispatcher.getInstance().buildClickUrl(ad, placementReference);
    }

    private boolean isReady() {
        if (state != State.READY || ad == null) {
            Logger.log(false, "BatchNativeAd used before it is READY");
            return false;
        }
        return true;
    }
}
