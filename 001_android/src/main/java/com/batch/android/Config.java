package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Configuration of the SDK, given to {@link Batch#setConfig(Config)} before onStart.
 */
@Keep
public final class Config {

    /**
     * Your API key
     */
    String apiKey;

    /**
     * Can the SDK use the AndroidID, true by default
     */
    boolean shouldUseAndroidID = true;

    /**
     * Can the SDK use the AdvertisingID, true by default
     */
    boolean shouldUseAdvertisingID = true;

    /**
     * @param apiKey Your API key
     */
    public Config(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Set whether the SDK can use the AndroidID.
     *
     * @return this config
     */
    public Config setCanUseAndroidID(boolean canUse) {
        shouldUseAndroidID = canUse;
        return this;
    }

    /**
     * Set whether the SDK can use the AdvertisingID.
     *
     * @return this config
     */
    public Config setCanUseAdvertisingID(boolean canUse) {
        shouldUseAdvertisingID = canUse;
        return this;
    }
}
