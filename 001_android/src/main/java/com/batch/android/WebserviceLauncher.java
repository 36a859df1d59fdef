package com.batch.android;

import android.content.Context;

import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;
import com.batch.android.ads.AdType;
import com.batch.android.core.Condition;
import com.batch.android.core.TaskExecutor;
import com.batch.android.dispatcher.CallbackDispatcher;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.event.Event;
import com.batch.android.event.ImpressionEvent;
import com.batch.android.event.WsFinishedEvent;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.loader.ImpressionListener;
import com.batch.android.loader.ResourceInfo;
import com.batch.android.loader.ResourceListener;
import com.batch.android.loader.RestoreListener;
import com.batch.android.unlock.loader.Assets;
import com.batch.android.unlock.loader.CallbackListener;
import com.batch.android.unlock.loader.CodeCallbackListener;
import com.batch.android.unlock.loader.ConditionalCodeAssets;
import com.batch.android.unlock.loader.UnlockCodeListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the webservices of the SDK, and launches them in the background
 */
public final class WebserviceLauncher
{
    // ---------- Ads ----------

    /**
     * @return the placement webservice, or null if it can't be built
     */
    public static WebserviceTask createPlacementWebservice(LifecycleManager lifecycleManager, List<String> bundlesToTest, String placement, JSONObject currentState, boolean ignoreCache, AdType format, ResourceInfo listener)
    {
        try {
            return new PlacementWebservice(lifecycleManager.getContext(), bundlesToTest, placement, ignoreCache, format, currentState, listener);
        } catch (Exception e) {
            Logger.error("Error while creating placement webservice", e);
            return null;
        }
    }

    /**
     * @return the resource download, or null if it can't be built
     */
    public static WebserviceTask createResourceDownload(LifecycleManager lifecycleManager, Resource resource, ResourceDescriptor descriptor, ResourceListener listener)
    {
        try {
            return new ResourceWebservice(lifecycleManager.getContext(), resource, descriptor, listener);
        } catch (Exception e) {
            Logger.error("Error while creating resource webservice", e);
            return null;
        }
    }

    /**
     * Download a resource in the background
     */
    public static void launchResourceDownload(LifecycleManager lifecycleManager, Resource resource, ResourceDescriptor descriptor, ResourceListener listener)
    {
        launch(lifecycleManager, createResourceDownload(lifecycleManager, resource, descriptor, listener));
    }

    /**
     * @return the impression webservice, or null if it can't be built
     */
    public static Webservice createImpressionWebservice(LifecycleManager lifecycleManager, List<ImpressionEvent> events, ImpressionListener listener)
    {
        try {
            return new ImpressionWebservice(lifecycleManager.getContext(), listener, events);
        } catch (Exception e) {
            Logger.error("Error while creating impression webservice", e);
            return null;
        }
    }

    // ---------- Session ----------

    /**
     * Send the events in the background
     *
     * @return false if the webservice can't be built
     */
    public static boolean launchTrackingWebservice(LifecycleManager lifecycleManager, List<Event> events)
    {
        try {
            launch(lifecycleManager, new TrackingWebservice(lifecycleManager.getContext(), events));
            return true;
        } catch (Exception e) {
            Logger.error("Error while creating tracking webservice", e);
            return false;
        }
    }

    /**
     * Send the start report in the background
     */
    public static void launchStartWebservice(LifecycleManager lifecycleManager, String pushToken, boolean isPush, String pushSessionId, JSONArray modules)
    {
        try {
            launch(lifecycleManager, new StartWebservice(lifecycleManager.getContext(), pushToken, isPush, pushSessionId, modules));
        } catch (Exception e) {
            Logger.error("Error while creating start webservice", e);
        }
    }

    // ---------- Unlock ----------

    /**
     * Redeem a code in the background
     */
    public static void launchUnlockCodeWebservice(LifecycleManager lifecycleManager, String code, UnlockCodeListener listener)
    {
        try {
            launch(lifecycleManager, new UnlockCodeWebservice(lifecycleManager.getContext(), code, listener));
        } catch (Exception e) {
            Logger.error("Error while creating unlock code webservice", e);
            listener.onFailure(FailReason.UNEXPECTED_ERROR, null);
        }
    }

    /**
     * Check the conditions of a code given in the start report, the result goes to the code's listener
     */
    public static void launchConditionalCodeWebservice(LifecycleManager lifecycleManager, String code, List<Condition> conditions)
    {
        final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        try {
            launch(lifecycleManager, new CodeCallbackWebservice(lifecycleManager.getContext(), code, false, new CodeCallbackListener()
            {
                @Override
                public void onSuccess(ConditionalCodeAssets assets)
                {
                    dispatcher.dispatchCodeSuccess(assets.code, assets.contents);
                }

                @Override
                public void onFailure(String code, FailReason reason, CodeErrorInfo errorInfo)
                {
                    dispatcher.dispatchCodeFailure(code, reason, errorInfo);
                }
            }, conditions));
        } catch (Exception e) {
            Logger.error("Error while creating code callback webservice", e);
            dispatcher.dispatchCodeFailure(code, FailReason.UNEXPECTED_ERROR, null);
        }
    }

    /**
     * @return the webservice checking conditions, or null if it can't be built
     */
    public static WebserviceTask createWsFinishedWebservice(LifecycleManager lifecycleManager, List<Condition> conditions, CallbackListener listener)
    {
        try {
            return new CallbackWebservice(lifecycleManager.getContext(), listener, conditions);
        } catch (Exception e) {
            Logger.error("Error while creating callback webservice", e);
            return null;
        }
    }

    /**
     * Check the follow-up conditions of the start report, the offers they unlock go to the unlock listener
     */
    public static void launchFollowUpWebservice(LifecycleManager lifecycleManager, List<Condition> conditions)
    {
        new WsFinishedEvent(lifecycleManager, new WsFinishedEvent.Delegate()
        {
            @Override
            public void onUnlock(Assets assets)
            {
                for (Offer offer : assets.contents) {
                    CallbackDispatcher.getInstance().dispatchOffer(offer);
                }
            }
        }).trigger(conditions);
    }

    /**
     * Restore in the background what this install unlocked
     */
    public static void launchRestoreWebservice(LifecycleManager lifecycleManager, RestoreListener listener)
    {
        try {
            launch(lifecycleManager, new RestoreWebservice(lifecycleManager.getContext(), listener));
        } catch (Exception e) {
            Logger.error("Error while creating restore webservice", e);
            listener.onFailed(FailReason.UNEXPECTED_ERROR);
        }
    }

    // ---------- Location ----------

    /**
     * Fetch the location configuration (geofences and beacon filters) in the calling thread
     *
     * @return the configuration, or null if it can't be fetched
     */
    public static JSONObject fetchLocationConfiguration(Context context)
    {
        try {
            return new LocationWebservice(context).fetch();
        } catch (Exception e) {
            Logger.error("Error while fetching the location configuration", e);
            return null;
        }
    }

    // ---------- Common ----------

    /**
     * Run the task in the background, if any
     */
    private static void launch(LifecycleManager lifecycleManager, Runnable task)
    {
        if (task != null) {
            TaskExecutor.getInstance(lifecycleManager.getContext()).submit(task);
        }
    }
}
