package com.batch.android;

import com.batch.android.ads.Resource;
import com.batch.android.ads.ResourceDescriptor;
import com.batch.android.ads.AdType;
import com.batch.android.core.TaskExecutor;
import com.batch.android.e.Logger;
import com.batch.android.e.Webservice;
import com.batch.android.e.WebserviceTask;
import com.batch.android.event.ImpressionEvent;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.loader.ImpressionListener;
import com.batch.android.loader.ResourceInfo;
import com.batch.android.loader.ResourceListener;

import java.util.List;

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

    // ---------- Unlock ----------

    // ---------- Location ----------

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
