package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Gets the offers the server unlocks without a code (automatic offers), on the main thread
 */
@Keep
public interface BatchUnlockListener
{
    void onRedeemAutomaticOffer(Offer offer);
}
