/*
 * Singleton that holds the registered modules and passes each lifecycle step to them. Every step
 * walks the list in registration order, calling the matching BaseModule hook on each module.
 */
package com.batch.android.ads2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the SDK's modules and passes the start and stop steps on to them.
 */
public final class ModuleManager {

    private static final ModuleManager instance = new ModuleManager();

    /**
     * Registration order is also the order in which every step reaches the modules.
     */
    private final List<BaseModule> modules = new ArrayList<>();

    public static ModuleManager getInstance() {
        return instance;
    }

    public void register(BaseModule module) {
        modules.add(module);
    }

    /**
     * @return the registered modules
     */
    public List<BaseModule> getModules() {
        // A read-only view, so later registrations show through it.
        return Collections.unmodifiableList(modules);
    }

    public void onStart() {
        for (BaseModule module : modules) {
            module.start();
        }
    }

    public void onStartFinished() {
        for (BaseModule module : modules) {
            module.onStarted();
        }
    }

    public void onStop() {
        for (BaseModule module : modules) {
            module.stop();
        }
    }

    /**
     * Same as onStop, so if both are called, each module's stop() runs twice.
     */
    public void onStopping() {
        onStop();
    }

    public void onStopFinished() {
        for (BaseModule module : modules) {
            module.destroy();
        }
    }
}
