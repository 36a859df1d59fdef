package com.batch.android.ads2;

import android.content.Context;
import android.content.Intent;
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

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The unlock module: codes, restore, automatic offers and the URL the app was opened with
 */
public final class UnlockManager extends BaseModule
{
    private static final UnlockManager instance = new UnlockManager();

    private volatile BatchUnlockListener unlockListener;

    private volatile BatchURLListener urlListener;

    /**
     * The intents whose URL was given to the URL listener
     */
    private final Set<Intent> urlIntents = Collections.newSetFromMap(new WeakHashMap<Intent, Boolean>());

    /**
     * The push token the start report being sent carries
     */
    private volatile String reportingToken;

    /**
     * The listeners of the codes being redeemed, in the order of their calls
     */
    private final Map<String, Queue<BatchCodeListener>> codeListeners = new ConcurrentHashMap<>();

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
     * @return the next listener of the code, which is then forgotten, or null
     */
    public BatchCodeListener takeCodeListener(String code)
    {
        Queue<BatchCodeListener> listeners = code == null ? null : codeListeners.get(code);
        return listeners == null ? null : listeners.poll();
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
            Queue<BatchCodeListener> listeners = new ConcurrentLinkedQueue<>();
            Queue<BatchCodeListener> previous = codeListeners.putIfAbsent(code, listeners);
            (previous != null ? previous : listeners).add(listener);
        }
        LifecycleManager.getInstance().runWhenState(State.READY, new Runnable()
        {
            @Override
            public void run()
            {
                WebserviceLauncher.launchUnlockCodeWebservice(LifecycleManager.getInstance(), code, new UnlockCodeListener()
                {
                    @Override
                    public void onSuccess(CodeAssets assets)
                    {
                        CallbackDispatcher.getInstance().dispatchCodeSuccess(code, assets.contents);
                    }

                    @Override
                    public void onFailure(FailReason reason, CodeErrorInfo errorInfo)
                    {
                        CallbackDispatcher.getInstance().dispatchCodeFailure(code, reason, errorInfo);
                    }
                });
            }
        });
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
        lifecycle.runWhenState(State.READY, new Runnable()
        {
            @Override
            public void run()
            {
                WebserviceLauncher.launchRestoreWebservice(lifecycle, new RestoreListener()
                {
                    @Override
                    public void onLoaded(final RestoreResult result)
                    {
                        lifecycle.postOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onRestoreSucceeded(result.features, result.resources);
                            }
                        });
                    }

                    @Override
                    public void onFailed(final FailReason reason)
                    {
                        lifecycle.postOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onRestoreFailed(reason);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Keep the push token as the one the start report being sent carries
     */
    public void handleToken(String token)
    {
        reportingToken = token;
    }

    /**
     * The start report carrying this token succeeded: record the token as reported to the server
     */
    public void onTokenReported(Context context, String token)
    {
        if (token != null && token.equals(reportingToken)) {
            ConfigManager.getInstance(context).set("push.token.reported", token, true);
        }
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
     * Give the URL of the intent the app was started with to the URL listener, once per intent
     */
    public void handleURL(Intent intent)
    {
        final Uri url = intent == null || urlIntents.contains(intent) ? null : intent.getData();
        final BatchURLListener listener = urlListener;
        if (url != null && listener != null) {
            urlIntents.add(intent);
            LifecycleManager.getInstance().postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onURLOpened(url.toString());
                }
            });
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
