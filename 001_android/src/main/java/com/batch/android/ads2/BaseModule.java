package com.batch.android.ads2;

/**
 * A module of the SDK, driven by the {@link ModuleManager} along the SDK's start and stop.
 */
public abstract class BaseModule {

    /**
     * The SDK is starting
     */
    public void start() {
    }

    /**
     * The SDK has started
     */
    public void onStarted() {
    }

    /**
     * The SDK is stopping
     */
    public void stop() {
    }

    /**
     * The SDK has stopped
     */
    public void destroy() {
    }

    /**
     * @return the module's name, sent in the start report
     */
    public abstract String getName();

    /**
     * @return the module's status, sent in the start report
     */
    public abstract int getStatus();
}
