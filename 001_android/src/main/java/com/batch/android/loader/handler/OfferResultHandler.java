/*
 * Spreads the parts of an OfferResult over the SDK in a fixed order. Updated offers go to
 * UnlockManager, then conditional offers go to CallbackDispatcher. Follow-up requests are
 * scheduled next, and regular offers are dispatched after that. Any code outcome comes last, as a
 * success, a conditional follow-up or a failure. A failed request becomes a code failure only when
 * a message comes with it.
 */
package com.batch.android.loader.handler;

import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.WebserviceLauncher;
import com.batch.android.ads2.UnlockManager;
import com.batch.android.core.CodeStatus;
import com.batch.android.data.loader.OfferResult;
import com.batch.android.data.loader.ResultHandler;
import com.batch.android.dispatcher.CallbackDispatcher;
import com.batch.android.lifecycle.LifecycleManager;

/**
 * Handler for the result of an offer web service.
 */
public final class OfferResultHandler implements ResultHandler
{
    /**
     * Runtime manager
     */
    private LifecycleManager runtimeManager;

    public OfferResultHandler(LifecycleManager runtimeManager)
    {
        // The null check fails early because handleResult and its Runnables call runtimeManager
        // later.
        if (runtimeManager == null)
        {
            throw new NullPointerException("runtimeManager==null");
        }

        this.runtimeManager = runtimeManager;
    }

    @Override
    public void handleResult(final OfferResult result)
    {
        if (!result.updatedOffers.isEmpty()) {
            for (Offer update : result.updatedOffers) {
                UnlockManager.getInstance().updateOffer(update);
            }
        }

        if (!result.conditionalOffers.isEmpty()) {
            for (Offer conditional : result.conditionalOffers) {
                CallbackDispatcher.getInstance().dispatchOffer(conditional);
            }
        }

        if (result.hasNextRequests()) {
            // The follow-up launch goes through runtimeManager.run instead of running inline;
            // result is final so the Runnable can read nextRequests when it runs.
            runtimeManager.run(new Runnable() {
                @Override
                public void run() {
                    WebserviceLauncher.launchFollowUpWebservice(runtimeManager, result.nextRequests);
                }
            });
        }

        for (Offer offer : result.offers) {
            CallbackDispatcher.getInstance().dispatchOffer(offer);
        }

        if (result.hasCode()) {
            if (result.codeStatus == CodeStatus.SUCCESS) {
                CallbackDispatcher.getInstance().dispatchCodeSuccess(result.code, result.successDetails);
            } else if (result.codeStatus == CodeStatus.CONDITIONAL && result.hasCodeConditions()) {
                runtimeManager.run(new Runnable() {
                    @Override
                    public void run() {
                        WebserviceLauncher.launchConditionalCodeWebservice(runtimeManager, result.code, result.codeConditions);
                    }
                });
            } else {
                // Only INVALID maps to INVALID_CODE. Every other status that reaches here,
                // CONDITIONAL without conditions included, maps to UNEXPECTED_ERROR.
                FailReason failReason = result.codeStatus == CodeStatus.INVALID ? FailReason.INVALID_CODE : FailReason.UNEXPECTED_ERROR;

                CallbackDispatcher.getInstance().dispatchCodeFailure(result.code, failReason, result.failureDetails);
            }
        }
    }

    @Override
    public void handleFailure(FailReason reason, String message)
    {
        // The message is passed in the code slot of dispatchCodeFailure. A null message means
        // nothing is dispatched.
        if (message != null) {
            CallbackDispatcher.getInstance().dispatchCodeFailure(message, reason, null);
        }
    }

}
