package com.batch.android;

import com.batch.android.ads2.BaseModule;
import com.batch.android.ads2.ModuleManager;
import com.batch.android.e.Logger;
import com.batch.android.lifecycle.LifecycleManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the start report: the push token if any, whether the app was opened from a push, and
 * the name and status of each module.
 */
final class InitReporter {

    /**
     * Send the start report in the background
     *
     * @param pushToken     the push token not yet reported, or null
     * @param isPush        true if the app was opened from a push
     * @param pushSessionId the session id of that push, empty if none
     */
    static void report(LifecycleManager lifecycleManager, String pushToken, boolean isPush, String pushSessionId) {
        try {
            JSONArray modules = new JSONArray();
            for (BaseModule module : ModuleManager.getInstance().getModules()) {
                modules.put(new JSONObject().put("name", module.getName()).put("status", module.getStatus()));
            }
            WebserviceLauncher.launchStartWebservice(lifecycleManager, pushToken, isPush, pushSessionId, modules);
        } catch (Exception e) {
            Logger.error("Error while reporting the start", e);
        }
    }
}
