package com.batch.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.batch.android.e.ConfigManager;

import org.json.JSONObject;

/**
 * Reads what an app launch carries: the push it was opened from, if any, and the push token
 * still to report.
 */
public final class LaunchParser
{
    /**
     * The intent extra holding the push data as JSON text
     */
    private static final String PUSH_EXTRA = "com.batch";

    private final Intent intent;

    /**
     * The push data, null if absent or not JSON
     */
    private JSONObject payload;

    /**
     * Parse the intent the activity was launched with
     */
    public LaunchParser(Activity activity)
    {
        this(activity.getIntent());
    }

    public LaunchParser(Intent intent)
    {
        this.intent = intent;
        if (intent != null && intent.hasExtra(PUSH_EXTRA)) {
            try {
                payload = new JSONObject(intent.getStringExtra(PUSH_EXTRA));
            } catch (Exception e) {
                payload = null;
            }
        }
    }

    /**
     * @return the intent parsed
     */
    public Intent getIntent()
    {
        return intent;
    }

    /**
     * @return true if the launch comes from a push
     */
    public boolean isFromPush(Context context)
    {
        return intent != null && intent.hasExtra(PUSH_EXTRA);
    }

    /**
     * @return the session id of the push, or null
     */
    public String getPushSessionId(Context context)
    {
        return payload == null ? null : payload.optString("s", null);
    }

    /**
     * @return the push's message, or null
     */
    public PushMessage getPushMessage()
    {
        return payload == null ? null : new PushMessage(payload);
    }

    /**
     * @return the push token if it hasn't been reported yet, else null
     */
    public String getPushToken(Context context)
    {
        ConfigManager config = ConfigManager.getInstance(context);
        String token = config.get("push.token");
        if (token == null || token.equals(config.get("push.token.reported"))) {
            return null;
        }
        return token;
    }
}
