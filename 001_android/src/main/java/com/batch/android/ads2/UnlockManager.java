package com.batch.android.ads2;

import android.app.Activity;
import android.net.Uri;

import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchURLListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.WebserviceLauncher;
import com.batch.android.dispatcher.CallbackDispatcher;
import com.batch.android.e.ConfigManager;
import com.batch.android.e.Logger;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.lifecycle.State;
import com.batch.android.loader.RestoreListener;
import com.batch.android.loader.RestoreResult;
import com.batch.android.unlock.loader.CodeAssets;
import com.batch.android.unlock.loader.UnlockCodeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The unlock module: codes, restore, automatic offers and the URL the app was opened with
 */
public final class UnlockManager extends BaseModule
{
    private static final UnlockManager instance = new UnlockManager();

    private volatile BatchUnlockListener unlockListener;

    private volatile BatchURLListener urlListener;

    /**
     * The listeners of the codes being redeemed
     */
    private final Map<String, BatchCodeListener> codeListeners = new ConcurrentHashMap<>();

    public static UnlockManager getInstance()
    {
        return instance;
    }

    public void setUnlockListener(BatchUnlockListener listener)
    {
        unlockListener = listener;
    }

    public BatchUnlockListener getUnlockListener()
    {
        return unlockListener;
    }

    public void setURLListener(BatchURLListener listener)
    {
        urlListener = listener;
    }

    /**
     * @return the listener of the code, which is then forgotten, or null
     */
    public BatchCodeListener takeCodeListener(String code)
    {
        return code == null ? null : codeListeners.remove(code);
    }

    /**
     * Redeem a code once the SDK is started, the listener gets the result
     */
    public void redeemCode(final String code, BatchCodeListener listener)
    {
        if (code == null) {
            throw new NullPointerException("Batch.Unlock.redeemCode called with null code");
        }
        if (listener != null) {
            codeListeners.put(code, listener);
        }
        LifecycleManager.getInstance().runWhenState(State.READY, () ->
                WebserviceLauncher.launchUnlockCodeWebservice(LifecycleManager.getInstance(), code, new UnlockCodeListener()
                {
                    @Override
                    public void onLoadingRequest(CodeAssets assets)
                    {
                        CallbackDispatcher.getInstance().dispatchCodeSuccess(code, assets.contents);
                    }

                    @Override
                    public void onFailure(FailReason reason, CodeErrorInfo errorInfo)
                    {
                        CallbackDispatcher.getInstance().dispatchCodeFailure(code, reason, errorInfo);
                    }
                }));
    }

    /**
     * Restore what this install unlocked, once the SDK is started
     */
    public void restore(final BatchRestoreListener listener)
    {
        if (listener == null) {
            throw new NullPointerException("Batch.Unlock.restore called with null listener");
        }
        final LifecycleManager lifecycle = LifecycleManager.getInstance();
        lifecycle.runWhenState(State.READY, () -> WebserviceLauncher.launchRestoreWebservice(lifecycle, new RestoreListener()
        {
            @Override
            public void onLoaded(final RestoreResult result)
            {
                lifecycle.postOnMainThread(() -> listener.onRestoreSucceeded(result.features, result.resources));
            }

            @Override
            public void onFailed(final FailReason reason)
            {
                lifecycle.postOnMainThread(() -> listener.onRestoreFailed(reason));
            }
        }));
    }

    /**
     * Record the push token as reported to the server
     */
    public void handleToken(String token)
    {
        ConfigManager.getInstance(LifecycleManager.getInstance().getContext()).set("push.token.reported", token, true);
    }

    /**
     * An offer the server changed is given again to the unlock listener
     */
    public void updateOffer(Offer offer)
    {
        Logger.debug("Offer updated: " + offer.getReference());
        CallbackDispatcher.getInstance().dispatchOffer(offer);
    }

    /**
     * Give the URL the app was opened with to the URL listener
     */
    @Override
    public void start()
    {
        Activity activity = LifecycleManager.getInstance().getActivity();
        final Uri url = activity == null || activity.getIntent() == null ? null : activity.getIntent().getData();
        final BatchURLListener listener = urlListener;
        if (url != null && listener != null) {
            LifecycleManager.getInstance().postOnMainThread(() -> listener.onURLOpened(url.toString()));
        }
    }




    @Override
    public String getName()
    {
        return "unlock";
    }

    @Override
    public int getStatus()
    {
        return 1;
    }
}
