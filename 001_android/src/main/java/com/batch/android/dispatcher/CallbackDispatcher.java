/*
 * Hands offer and code results to listeners held by UnlockManager and always makes the listener
 * call on the main thread through LifecycleManager. Offers go to the unlock listener, read only
 * when the posted task runs. Code results go to the listener that takeCodeListener returns for
 * that code, read before posting.
 */
package com.batch.android.dispatcher;

import com.batch.android.BatchCodeListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.ads2.UnlockManager;
import com.batch.android.e.Logger;
import com.batch.android.lifecycle.LifecycleManager;

import java.util.List;

/**
 * Delivers offers and code results to the listeners the {@link UnlockManager} holds, on the main thread
 */
public final class CallbackDispatcher
{
    private static final CallbackDispatcher instance = new CallbackDispatcher();

    public static CallbackDispatcher getInstance()
    {
        return instance;
    }

    /**
     * Give an offer to the unlock listener
     */
    public void dispatchOffer(final Offer offer)
    {
        LifecycleManager.getInstance().postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                BatchUnlockListener listener = UnlockManager.getInstance().getUnlockListener();
                // Without a listener, the offer is logged and dropped, not kept for later.
                if (listener == null) {
                    Logger.warning(false, "Offer " + offer.getReference() + " unlocked but no unlock listener is set");
                    return;
                }
                listener.onRedeemAutomaticOffer(offer);
            }
        });
    }

    /**
     * Give what a code unlocked to the listener that redeems it
     */
    public void dispatchCodeSuccess(final String code, final List<Offer> offers)
    {
        // Fetched now on the caller's thread, unlike dispatchOffer, which reads its listener on
        // the main thread.
        final BatchCodeListener listener = UnlockManager.getInstance().takeCodeListener(code);
        // With no listener, nothing is posted and nothing is logged.
        if (listener != null) {
            LifecycleManager.getInstance().postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onRedeemCodeSuccess(code, offers);
                }
            });
        }
    }

    /**
     * Tell the listener that redeems a code why it failed
     */
    public void dispatchCodeFailure(final String code, final FailReason reason, final CodeErrorInfo info)
    {
        // This uses the same lookup as dispatchCodeSuccess, and the reason and info reach the
        // listener unchanged.
        final BatchCodeListener listener = UnlockManager.getInstance().takeCodeListener(code);
        if (listener != null) {
            LifecycleManager.getInstance().postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onRedeemCodeFailed(code, reason, info);
                }
            });
        }
    }
}
