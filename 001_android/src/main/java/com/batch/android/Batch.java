package com.batch.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.ads2.EventManager;
import com.batch.android.ads2.ModuleManager;
import com.batch.android.ads2.PushManager;
import com.batch.android.ads2.UnlockManager;
import com.batch.android.annotation.Keep;
import com.batch.android.broadcast.BroadcastManager;
import com.batch.android.e.ConfigManager;
import com.batch.android.core.DevModeChecker;
import com.batch.android.core.LaunchParser;
import com.batch.android.e.Logger;
import com.batch.android.e.Md5;
import com.batch.android.core.NetworkMonitor;
import com.batch.android.core.PushMessage;
import com.batch.android.core.SessionCleaner;
import com.batch.android.core.SessionStore;
import com.batch.android.core.StopDecider;
import com.batch.android.lifecycle.LifecycleManager;
import com.batch.android.lifecycle.State;
import com.batch.android.lifecycle.StateListener;
import com.batch.android.lifecycle.StateTransition;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point for the Batch SDK.
 * Start/Stop the SDK and access modules (Push, Ads, Unlock)
 */
@Keep
public final class Batch {
    
    // --------------------------------------->
    
    /**
     * The placement name reserved for the default ad placement.
     */
    public static final String DEFAULT_PLACEMENT = "DEFAULT";
    
    // --------------------------------------->
    
    // Current Batch config
    private static Config config;
    
    // ID of current session
    private static String sessionId;
    
    // --------------------------------------->
    
    // Batch state manager
    private static StateManager stateManager;
    
    // Install id and date
    private static InstallInfo installInfo;
    
    // Batch internal work manager
    private static InternalManager internalManager;
    
    // --------------------------------------->
    
    // The pending intent found in onNewIntent
    private static Intent pendingIntent;
    
    // The pending push token found in onStart()
    private static String pendingToken;
    
    // --------------------------------------->
    
    // The network monitor alive during an execution session
    private static NetworkMonitor networkMonitor;
    
    // --------------------------------------->
    
    // The receiver following TaskExecutor's work
    private static BroadcastReceiver executorFinishedReceiver;
    
    // The number of services using the SDK, and whether one of them started the modules
    private static int serviceCount;
    private static boolean modulesStartedByService;
    
    
    // --------------------------------------->
    // API Key
    // --------------------------------------->
    
    /**
     * Get the API key from configuration
     * 
     * If the SDK hasn't been configured, it will return null.
     * 
     * @return Your API key or null
     */
    public static String getAPIKey() {
        // The StringBuilder is a mutable holder filled from the listener. A null or empty key gives
        // null, just like a missing config.
        final StringBuilder builder = new StringBuilder();
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (config != null && config.apiKey != null) {
                    builder.append(config.apiKey);
                }
            }
        });
        if (builder.length() > 0) {
            return builder.toString();
        }
        return null;
    }
    
    // --------------------------------------->
    // User profile
    // --------------------------------------->
    
    /**
     * Get the user profile.
     * This method will return null if called when the SDK is not started.
     * 
     * @return The user's profile
     */
    public static BatchUserProfile getUserProfile() {
        try {
            Context context = LifecycleManager.getInstance().getContext();
            if (context != null) {
                return new BatchUserProfile(context);
            }
        } catch (Exception e) {
            Logger.error("Error while retrieving BatchUser", e);
        }
        
        Logger.warning(false, "Batch : Call to getUserProfile() made before onStart or after onStop. Returns null");
        return null;
    }
    
    // --------------------------------------->
    // Config
    // --------------------------------------->
    
    /**
     * Set the config.
     * This config must be set before onStart is called.
     * If the SDK was already started, will do nothing.
     * Until you call setConfig with a valid Config instance,
     * the SDK won't be able to start.
     * @param _config The configuration to use
     */
    public static void setConfig(final Config _config) {
        LifecycleManager.getInstance().transition(new StateTransition() {
            @Override
            public State apply(State oldState) {
                // The config can only change while OFF. Returning oldState keeps the state OFF.
                if (oldState != State.OFF) {
                    Logger.error(false, "You cannot update Batch Configuration before stopping it");
                    return null; // Abort
                }
                
                config = _config;
                return oldState;
            }
        });
    }
    
    // --------------------------------------->
    
    /**
     * Does the SDK use the "AndroidID" identifier.
     * Defaults to true if no config is set.
     * 
     * @return True if the AndroidID is used
     */
    public static boolean shouldUseAndroidID() {
        // Starts at true so that default holds when no config is set.
        final AtomicBoolean useAndroidId = new AtomicBoolean(true);
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (config != null) {
                    useAndroidId.set(config.shouldUseAndroidID);
                }
            }
        });
        return useAndroidId.get();
    }
    
    // --------------------------------------->
    
    /**
     * Does the SDK fetch the AdvertisingID.
     * Defaults to true if no config is set.
     * 
     * @return True if the AdvertisingID is used
     */
    public static boolean shouldUseAdvertisingID() {
        // Same default of true as shouldUseAndroidID.
        final AtomicBoolean useAdvertisingId = new AtomicBoolean(true);
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (config != null) {
                    useAdvertisingId.set(config.shouldUseAdvertisingID);
                }
            }
        });
        return useAdvertisingId.get();
    }
    
    // --------------------------------------->
    
    /**
     * Get the current session ID if it is available.
     * 
     * @return The session's id, or null if it is not available
     */
    public static String getSessionID() {
        // Null outside a session, since doStop clears the id.
        final StringBuilder builder = new StringBuilder();
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (sessionId != null) {
                    builder.append(sessionId);
                }
            }
        });
        if (builder.length() > 0) {
            return builder.toString();
        }
        return null;
    }
    
    
    /**
     * --------------------------------------->
     * Unlock module
     * --------------------------------------> 
     */
    /**
     * Batch Unlock module
     * Contains utility methods used by the Unlock module
     */
    @Keep
    public static final class Unlock {
        
        // --------------------------------------->
        // Listeners
        // --------------------------------------->
        
        /**
         * Set the BatchUnlockListener that will listen to unlocks.
         * 
         * @param _unlockListener The unlock listener
         */
        public static void setUnlockListener(BatchUnlockListener _unlockListener) {
            UnlockManager.getInstance().setUnlockListener(_unlockListener);
        }
        
        /**
         * Set the URL listener that will listen to URLs.
         * 
         * @param _remoteURLListener The URL listener
         */
        public static void setURLListener(BatchURLListener _remoteURLListener) {
            UnlockManager.getInstance().setURLListener(_remoteURLListener);
        }
        
        
        // --------------------------------------->
        // Redeem Code
        // --------------------------------------->
        
        /**
         * Redeem an unlock code
         * 
         * @param code    The code
         * @param _codeListener    The code listener
         */
        public static void redeemCode(String code, BatchCodeListener _codeListener) {
            UnlockManager.getInstance().redeemCode(code, _codeListener);
        }
        
        
        // --------------------------------------->
        // Restore Unlock
        // --------------------------------------->
        
        /**
         * Restore the unlocks of the device
         * 
         * @param _restoreListener The restore listener
         */
        public static void restore(BatchRestoreListener _restoreListener) {
            UnlockManager.getInstance().restore(_restoreListener);
        }
        
        
    }
    
    /**
     * --------------------------------------->
     * Push Module
     * --------------------------------------->
     */
    @Keep
    public static final class Push {
        
        // --------------------------------------->
        // Constants
        // --------------------------------------->
        
        /**
         * Intent Key for the text message to display
         */
        public static final String ALERT_KEY    = "msg";
        
        /**
         * Intent Key for the title message to display
         */
        public static final String TITLE_KEY    = "title";
        
        // --------------------------------------->
        // Init
        // --------------------------------------->
        
        /**
         * Sets the GCM Sender ID to use for push notifications. 
         * 
         * @param _gcmSenderId    GCM sender ID
         */
        public static void setGCMSenderId(String _gcmSenderId) {
            PushManager.getInstance().setGCMSenderId(_gcmSenderId);
        }
        
        /**
         * Sets the push notification icon.
         * 
         * @param _iconId    Resource ID of the small icon.
         */
        public static void setSmallIconResourceId(int _iconId) {
            PushManager.getInstance().setSmallIconResourceId(_iconId);
        }
        
        /**
         * Sets the large icon that will be used in push notifications.
         * 
         * @param _largeIcon    Bitmap.
         */
        public static void setLargeIcon(Bitmap _largeIcon) {
            PushManager.getInstance().setLargeIcon(_largeIcon);
        }

        /**
         * Dismiss all notifications created by the SDK
         */
        public static void dismissNotifications() {
            PushManager.getInstance().dismissNotifications();
        }

        /**
         * Set the type of notifications Batch will display
         *
         * @param notificationsType the notification type
         */
        public static void setNotificationsType(EnumSet<PushNotificationType> notificationsType) {
            PushManager.getInstance().setNotificationsType(notificationsType);
        }

        /**
         * Set a custom color value for push notifications.
         *
         * @param argbColor The custom color value in the argb format
         */
        public static void setNotificationsColor(int argbColor) {
            PushManager.getInstance().setNotificationsColor(argbColor);
        }

        
        // --------------------------------------->
        // Manual Display
        // --------------------------------------->
        
        /**
         * Disable or enable manual notification display.
         * 
         * When manual display is enabled, you must use one of folowing methods:
         * - {@link #displayNotification(Context, Intent)}
         * - {@link #shouldDisplayPush(Context, Intent)}
         * - {@link #onNotificationDisplayed(Context, Intent)}
         *
         * @param manualDisplay True to enable manual display
         */
        public static void setManualDisplay(boolean manualDisplay) {
            PushManager.getInstance().setManualDisplay(manualDisplay);
        }
        
        /**
         * Display a Batch push notification manually.
         * 
         * @param c               The Context calling this method
         * @param pushIntent      The push notification intent
         */
        public static void displayNotification(Context c, Intent pushIntent) {
            PushManager.getInstance().displayNotification(c, pushIntent);
        }
        
        /**
         * Check if a push intent should be displayed. 
         * 
         * @return true if the push should be displayed, false otherwise
         * @param context  The current context
         * @param pushIntent  The push notification intent
         */
        public static boolean shouldDisplayPush(Context context, Intent pushIntent) {
            return PushManager.getInstance().shouldDisplayPush(context, pushIntent);
        }

        /**
         * Callback to notify the lib that the notification was displayed.
         * 
         * @param c               The Context calling this method
         * @param pushIntent      The push notification intent
         */
        public static void onNotificationDisplayed(Context c, Intent pushIntent) {
            PushManager.getInstance().onNotificationDisplayed(c, pushIntent);
        }
        
        // --------------------------------------->
        // Helpers
        // -------------------------------------->
        
        /**
         * Checks if the given intent is a push intent sent by Batch
         * 
         * @param intent    The intent.
         * @return Returns true if the intent was sent by Batch.
         */
        public static boolean isBatchPush(Intent intent) {
            return PushManager.getInstance().isBatchPush(intent);
        }
        
        /**
         * Append Batch information to push intents
         * 
         * @param pushIntent The push notification intent
         * @param originalIntent The original Intent from your PushReceiver
         */
        public static void appendBatchData(Intent pushIntent, Intent originalIntent) {
            PushManager.getInstance().appendBatchData(pushIntent, originalIntent);
        }
    }

    /**
     * --------------------------------------->
     * Ad module
     * --------------------------------------->
     */
    @Keep
    public static final class Ads {
        
        /**
         * Display and fetch if needed an Ad for the given placement.
         * 
         * @param activity The activity start the display
         * @param placement The placement reference
         * @return true if ad display started, false otherwise
         * @deprecated Use {@link #displayInterstitial(Activity, String, AdDisplayListener)} instead.
         */
        @Deprecated
        public static boolean display(Activity activity, String placement) {
            return ActionDispatcher.getInstance().display(activity, placement, null);
        }
        
        /**
         * Display and fetch if needed an Ad for the given placement.
         * 
         * @param activity The activity start the display
         * @param placement The placement reference
         * @param listener The optional listener to receive display events. Can be null.
         * @deprecated Use {@link #displayInterstitial(Activity, String, AdDisplayListener)} instead.
         */
        @Deprecated
        public static void display(Activity activity, String placement, AdDisplayListener listener) {
            ActionDispatcher.getInstance().display(activity, placement, listener);
        }
        
        /**
         * Display and fetch if needed an Ad for the given placement.
         * 
         * @param activity The activity start the display
         * @param placement The placement reference
         * @return true if ad display started, false otherwise
         */
        public static boolean displayInterstitial(Activity activity, String placement) {
            // Same call as the deprecated display overloads.
            return ActionDispatcher.getInstance().display(activity, placement, null);
        }
        
        /**
         * Display and fetch if needed an Ad for the given placement.
         * 
         * @param activity The activity start the display
         * @param placement The placement reference
         * @param listener The optional listener to receive display events. Can be null.
         */
        public static void displayInterstitial(Activity activity, String placement, AdDisplayListener listener) {
            ActionDispatcher.getInstance().display(activity, placement, listener);
        }

        /**
         * Check if an Ad is ready for the given placement
         * 
         * @param placement The placement reference
         * @return true if a cached Ad is available, false otherwise
         */
        @Deprecated
        public static boolean hasAdReadyForPlacement(String placement) {
            return ActionDispatcher.getInstance().hasAdReadyForPlacement(placement);
        }


        /**
         * Informs about the availability of a cached ad for the given placement.
         *
         * @param placement The placement reference for which a cached Ad availability is being checked.
         * @return Returns true if a cached Ad is available, and false if there is none available.
         */
        public static boolean hasInterstitialReady(String placement) {
            // Same check as hasAdReadyForPlacement.
            return ActionDispatcher.getInstance().hasAdReadyForPlacement(placement);
        }

        /**
         * Enabled or disable the auto Ad loading feature
         * 
         * @param enabled True to enable auto loading
         */
        public static void setAutoLoad(boolean enabled) {
            ActionDispatcher.getInstance().setAutoLoad(enabled);
        }

        /**
         * Load an Ad for the given placement.
         *
         * @param placement The placement reference to load the Ad for
         * @param listener The callback
         * @deprecated Use {@link #loadInterstitial(String, BatchInterstitialListener)} instead.
         */
        @Deprecated
        public static void loadForPlacement(String placement, BatchAdsListener listener) {
            ActionDispatcher.getInstance().loadForPlacement(placement, listener);
        }

        /**
         * Load an Ad for the given placement
         *
         * @param placement The placement reference to load the Ad for
         * @param listener The callback
         */
        public static void loadInterstitial(String placement, BatchInterstitialListener listener) {
            ActionDispatcher.getInstance().loadForPlacement(placement, listener);
        }

        /**
         * Load an Ad for the given native ad object.
         *
         * @param nativeAd The native ad object to load the Ad for
         * @param listener The callback
         */
        public static void loadNativeAd(BatchNativeAd nativeAd, BatchNativeAdListener listener) {
            ActionDispatcher.getInstance().loadNativeAd(nativeAd, listener);
        }

        /**
         * Load an Ad for the given native ad object.
         * @param nativeAd The native ad object to load the Ad for
         * @param listener The callback
         * @param flags The loading flags
         */
        public static void loadNativeAd(BatchNativeAd nativeAd, BatchNativeAdListener listener, int flags) {
            ActionDispatcher.getInstance().loadNativeAd(nativeAd, listener, flags);
        }
    }
    
    /**
     * --------------------------------------->
     * Batch Static Entry Point
     * --------------------------------------> 
     */
    
    /**
     * Register the SDK modules
     */
    static {
        // Modules are registered once, when the class loads and before any onStart, so
        // ModuleManager's lifecycle calls reach all four.
        ModuleManager.getInstance().register(UnlockManager.getInstance());
        ModuleManager.getInstance().register(EventManager.getInstance());
        ModuleManager.getInstance().register(PushManager.getInstance());
        ModuleManager.getInstance().register(ActionDispatcher.getInstance());
    }
    
    /**
     * Start the Batch session.
     * You MUST call this method when your Activity starts for Batch to work properly.
     *
     * @param _activity Your main activity.
     */    
    public static void onStart(final Activity _activity) {
        // Final holders set inside the transition and read afterwards when reporting.
        final AtomicBoolean isPush = new AtomicBoolean(false);
        final StringBuilder pushSessionId = new StringBuilder();
        
        // OFF becomes READY with new managers and a session id. READY restarts its modules and
        // _START only after 30 seconds away or on a push; otherwise nothing changes.
        boolean shouldNotify = LifecycleManager.getInstance().transition(new StateTransition() {
            @Override
            public State apply(State oldState) {
                // A missing config aborts with the state unchanged.
                if (config == null) {
                    Logger.error(false, "You must set the configuration before starting Batch. Please call setConfig on onCreate of your activity");
                    return null;
                }
                
                // Calculate if you should continue the process or not in case of push
                Long lastStopDate = LifecycleManager.getInstance().getLastStopDate();
                boolean shouldStart = true;

                // A start within 30 seconds of a saved stop date continues the same session. A
                // stop saved at t with a start at t+20s gives shouldStart false; a start at t+45s
                // gives true.
                if (lastStopDate != null && lastStopDate > new Date().getTime() - 30 * 1000) { // user reopening
                    shouldStart = false;
                } else if (lastStopDate == null && oldState == State.READY) {
                    // if we never stopped, and we're already started, then it's another activity (not a push open)
                    shouldStart = false;
                }
                
                //If lastStopDate is not nil, but shouldStart is true,
                // that means that the stop event was not reported, so here we report it from the stored lastStopDate.
                if(lastStopDate != null && shouldStart){
                    // This stop was saved by onStop but never reported, so _STOP is tracked now
                    // with its stored time.
                    EventManager.getInstance().trackEvent("_STOP", lastStopDate);
                }
                
                Logger.debug("onStart called on state "+oldState+", should start : "+shouldStart);
                
                //If activity is null exit immediately
                if (_activity == null) {
                    Logger.error(false, "Batch.onStart called with null activity, aborting start");
                    return null;
                }
                
                // Save the activity for later
                LifecycleManager.getInstance().setActivity(_activity);

                // Parse intent for push stuff
                LaunchParser launchParser = null;

                if (pendingIntent != null) {
                    // An intent kept by onNewIntent takes precedence over the activity's own
                    // intent. It is consumed here and cleared below, before the READY abort check.
                    launchParser = new LaunchParser(pendingIntent);
                } else {
                    launchParser = new LaunchParser(_activity);
                }

                // Overwritten on every start, possibly with null. The READY listener below reports
                // it and clears it.
                pendingToken = launchParser.getPushToken(_activity.getApplicationContext());

                isPush.set(launchParser.isFromPush(_activity.getApplicationContext()));

                if (isPush.get()) {
                    // Override the shouldStart property as the app must always start when there is a push
                    shouldStart = true;
                    // A push always restarts. Its session id, if any, goes to InitReporter as a
                    // string, which is empty when absent.
                    String sessionIdFromPush = launchParser.getPushSessionId(_activity.getApplicationContext());
                    if (sessionIdFromPush != null) {
                        pushSessionId.append(sessionIdFromPush);
                    }
                }
                
                // Clean the pending intent
                pendingIntent = null;
                
                // Don't restart the whole thing if everything is already started
                // Except if the start is caused by a push notification
                if (oldState == State.READY && !shouldStart) {
                    // The activity has already been saved and the pending intent cleared at this
                    // point. A continuing session therefore still has stopForActivity compare
                    // against the newest activity.
                    UnlockManager.getInstance().handleURL(launchParser.getIntent());
                    return null; // Abort, nothing to do
                }
                
                //First start execution
                if (oldState == State.OFF) {
                    /*
                     * Create new Batch stuff using the config
                     */
                    LifecycleManager.getInstance().setContext(_activity.getApplicationContext());
                    
                    // Version management
                    updateVersionManagement();
                    
                    // Check for "android.permission.INTERNET"
                    if (!Md5.hasPermission("android.permission.INTERNET", LifecycleManager.getInstance().getContext())) {
                        Logger.error(false, "Batch needs android.permission.INTERNET, please update your manifest, aborting start");
                        return null;
                    }

                    // These checks return with the state still OFF, so no manager, session id or
                    // receiver is created and a later onStart can try again.
                    if (config.apiKey == null) {
                        Logger.error(false, "API key provided in Config is null, aborting start");
                        return null;
                    }
                    
                    // These objects exist only from the first start until doStop nulls them. The
                    // protected accessors return null outside that window.
                    stateManager    = StateManager.create(LifecycleManager.getInstance().getContext());
                    installInfo     = new InstallInfo(LifecycleManager.getInstance().getContext());
                    internalManager = new InternalManager(LifecycleManager.getInstance().getContext());
                    // A new session id is made only on the start from OFF. A push restart from
                    // READY keeps the current id.
                    sessionId       = UUID.randomUUID().toString();
                    
                    // The executor broadcast completes a stop that stopForActivity deferred.
                    executorFinishedReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if ("com.batch.android.executor.finished".equals(intent.getAction())) {
                                stopIfExecutorFinished();
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.batch.android.executor.finished");
                    
                    // Register the executor finished receiver
                    BroadcastManager.getInstance(LifecycleManager.getInstance().getContext()).register(executorFinishedReceiver, intentFilter);
                    
                    // Start the network monitor if we can
                    if (Md5.hasPermission("android.permission.ACCESS_NETWORK_STATE", LifecycleManager.getInstance().getContext())) {
                        // Without ACCESS_NETWORK_STATE no monitor is created, and doStop checks
                        // for null.
                        networkMonitor = new NetworkMonitor(LifecycleManager.getInstance().getContext());
                    }
                    
                    // Fetched on the task executor now, so that the first requests carry it
                    if (config.shouldUseAdvertisingID) {
                        AdvertisingID.getInstance(LifecycleManager.getInstance().getContext());
                    }
                }
                
                //Start modules
                ModuleManager.getInstance().onStart();
                UnlockManager.getInstance().handleURL(launchParser.getIntent());

                // Report _START to webservices 
                EventManager.getInstance().trackEvent("_START");

                // Report _OPEN_PUSH if the activity
                // was opened while the user received a push notification
                if (isPush.get()) {
                    PushMessage pushMessage = launchParser.getPushMessage();
                    Map<String, Object> pushPayload = null;
                    if(pushMessage != null){
                        pushPayload = pushMessage.getPayload();
                    }

                    if (pushPayload == null) {
                        pushPayload = new HashMap<>(0);
                    }

                    // An empty map is sent when the push has no message or no payload.
                    EventManager.getInstance().trackEvent("_OPEN_PUSH", pushPayload);
                }
                
                return State.READY;
            }
        });
        
        //Notify onStartFinished if we changed state to READY
        if (shouldNotify) {
            ModuleManager.getInstance().onStartFinished();
        }
        
        /*
         * Here we only report when the SDK has started
         * or when a push token is pending.
         */
        if (shouldNotify || pendingToken != null) {
            
            //Report webservices init and push token if any
            LifecycleManager.getInstance().execute(State.READY, new StateListener() {
                @Override
                public void onState(State state) {
                    // Runs only in READY. The token is handed over and cleared after InitReporter,
                    // so it is reported once.
                    if (pendingToken != null) {
                        UnlockManager.getInstance().handleToken(pendingToken);
                    }
                    
                    //Report push opening & push belonging to an old session
                    InitReporter.report(LifecycleManager.getInstance(), pendingToken, 
                            isPush.get(), pushSessionId.toString());
                    
                    pendingToken = null;
                }
            });
            
            if (isRunningInDevMode()) {
                Logger.warning(false, "Batch is running in dev mode (your API key is a dev one)");
            }
        }
    }
    
    /**
     * Keep the intent for the next Batch.onStart call.
     * 
     * @param activity The activity receiving the intent
     * @param intent The new intent
     */
    public static void onNewIntent(Activity activity, final Intent intent) {
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                // Only the latest intent is kept; the next onStart parses it and clears it.
                pendingIntent = intent;
            }
        });
    }
    

    /**
     * Let a service use the SDK without an activity: while the SDK is not started, the
     * service's application context is used, so that modules and events work.
     * Call it in the service's onCreate, and onServiceDestroy in its onDestroy.
     * 
     * @param service The service
     * @param startModules True to also start the modules, as an activity start does
     */
    public static void onServiceCreate(final Context service, final boolean startModules) {
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                serviceCount++;
                if (state != State.OFF) {
                    return;
                }
                LifecycleManager.getInstance().setContext(service.getApplicationContext());
                if (startModules && !modulesStartedByService) {
                    modulesStartedByService = true;
                    ModuleManager.getInstance().onStart();
                    ModuleManager.getInstance().onStartFinished();
                }
            }
        });
    }
    
    /**
     * Undo onServiceCreate once the last service is destroyed, unless an activity started the SDK
     * meanwhile.
     * 
     * @param service The service
     */
    public static void onServiceDestroy(Context service) {
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                serviceCount = Math.max(0, serviceCount - 1);
                if (serviceCount > 0 || state != State.OFF) {
                    return;
                }
                if (modulesStartedByService) {
                    modulesStartedByService = false;
                    ModuleManager.getInstance().onStopping();
                    ModuleManager.getInstance().onStopFinished();
                }
                LifecycleManager.getInstance().setContext(null);
            }
        });
    }
    
    /*
     * Status alteration methods
     */

    /**
     * Stop the Batch session.
     * You MUST call this method when your Activity stops for Batch to work properly.
     * 
     * Call this method in onStop.
     * 
     * If the activity is finishing,
     * the stop event will be raised immediately after the call.
     * Otherwise, the stop date is saved and the event will be reported during the next app start
     * if the elapsed time since last stop is more than 30 seconds.
     */
    public static void onStop(Activity activity) {
        stopForActivity(activity, false);
    }

    /**
     * Stop the Batch session.
     * 
     * Call this method in onDestroy.
     * 
     * Unlike onStop, the session is stopped even if the activity is not finishing.
     */
    public static void onDestroy(Activity activity) {
        // Stops even when the activity isn't finishing, but still only for the saved main activity
        // and only in READY.
        stopForActivity(activity, true);
    }
    
    /*
     * onStop and onDestroy share this method,
     * the difference is the inDestroy boolean
     */
    private static void stopForActivity(final Activity activity, final boolean inDestroy) {
        // Only acts in READY. Returning null keeps the session running; FINISHING hands the final
        // teardown to doStop.
        boolean shouldDoStop = LifecycleManager.getInstance().transition(
                State.READY, new StateTransition() {
            
            @Override
            public State apply(State oldState) {
                Logger.debug("onStop called with state "+oldState);
                
                // Don't stop if we aren't closing the current activity
                if (activity != LifecycleManager.getInstance().getActivity()) {
                    // A stopping sub activity leaves the session untouched.
                    Logger.debug("Closing a sub activity");
                    return null;
                }
                
                // Don't stop if the activity is not finishing, only save the stop date
                if (!inDestroy && !LifecycleManager.getInstance().getActivity().isFinishing()) {
                    Logger.debug("onStop called but activity is not finishing... saving date");
                    // The saved date drives the 30-second rule in onStart. Reopening sooner
                    // continues this session; reopening later reports the old _STOP and starts
                    // again.
                    LifecycleManager.getInstance().saveStopDate();
                    return null; // Abort stop
                }
                
                ModuleManager.getInstance().onStop();
                
                LifecycleManager.getInstance().setActivity(null);
                
                return State.FINISHING;
            }
        });
        
        if (shouldDoStop) {
            // When shouldDeferStop() returns true, the stop is deferred and the state stays FINISHING.
            // The executor-finished broadcast later completes it through stopIfExecutorFinished.
            // When it returns false, the stop happens at once.
            if (!StopDecider.forContext(LifecycleManager.getInstance().getContext()).shouldDeferStop()) {
                Logger.debug("onStop, should stop directly : true");
                doStop();
            } else {
                Logger.debug("onStop, should stop directly : false");
            }
        }
    }
    
    private static void stopIfExecutorFinished() {
        final AtomicBoolean shouldStop = new AtomicBoolean(false);
        // Broadcasts arriving in any state but FINISHING are ignored, so executor work during a
        // live session doesn't stop it.
        LifecycleManager.getInstance().execute(State.FINISHING, new StateListener() {
            @Override
            public void onState(State state) {
                shouldStop.set(true);
            }
        });
        
        Logger.debug("onWebserviceExecutorWorkFinished called, should stop "+shouldStop);
        
        if (shouldStop.get()) {
            doStop();
        }
    }
    
    private static void doStop() {
        // Runs only from FINISHING. A second doStop, such as a broadcast arriving after a direct
        // stop, does nothing once the state is OFF.
        boolean doNotify = LifecycleManager.getInstance().transition(State.FINISHING, new StateTransition() {

            @Override
            public State apply(State oldState) {
                Logger.debug("doStop, called with state "+oldState);
                
                // Stop modules
                ModuleManager.getInstance().onStopping();
                
                // Report "_STOP" to analytics
                EventManager.getInstance().trackEvent("_STOP");
                
                // Unregister Receiver
                BroadcastManager.getInstance(LifecycleManager.getInstance().getContext())
                    .unregister(executorFinishedReceiver);
                
                // The receiver is unregistered and _STOP is tracked before the context is cleared,
                // since BroadcastManager is obtained from that context.
                LifecycleManager.getInstance().setContext(null);
                stateManager    = null;
                installInfo     = null;
                internalManager = null;
                executorFinishedReceiver = null;
                
                if (networkMonitor != null) {
                    networkMonitor.stop();
                    networkMonitor = null;
                }
                
                // Static caches are cleared so the next start rebuilds them from the new context.
                DevModeChecker.clearCache();
                ConfigManager.reset();
                StopDecider.reset();
                SessionCleaner.clean();
                SessionStore.reset();
                // Reset the state manager
                StateManager.reset();
                // getSessionID returns null from here until the next start from OFF.
                sessionId       = null;
                
                return State.OFF;
            }
            
        });
        
        if (doNotify) {
            ModuleManager.getInstance().onStopFinished();
        }
    }

    /**
     * Checks if Batch is running in dev mode
     * @return True if the current Batch API key is a dev API key
     */
    public static boolean isRunningInDevMode() {
        // Returns false when no config is set or the check throws; the exception is never passed
        // on.
        final AtomicBoolean devMode = new AtomicBoolean(false);
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (config == null) {
                    // config is null if you don't call setConfig, so we avoid NPEs
                    Logger.error(false, "You must call Batch.setConfig before asking isRunningInDevMode, returning default value : false");
                    return;
                }
                
                try {
                    // After doStop the context is null. An exception from the check is logged and
                    // the false default stays.
                    devMode.set(DevModeChecker.forContext(LifecycleManager.getInstance().getContext()).isDevMode());
                } catch (Exception e) {
                    Logger.error(false, "An internal Batch error occured while retreiving run mode, returning default value : false");
                    Logger.error("Error while retreiving dev mode", e);
                }
            }
        });
        
        return devMode.get();
    }
    
    
    /**
     * --------------------------------------->
     * Static accessors for other Batch classes
     * -------------------------------------->
     */
    
    protected static StateManager getStateManager() {
        // Null before the first start and after doStop.
        return stateManager;
    }
    protected static InstallInfo getInstallInfo() {
        return installInfo;
    }
    protected static InternalManager getInternalManager() {
        return internalManager;
    }
    
    
    /**
     * --------------------------------------->
     * Versions managements and callbacks
     * -------------------------------------->
     */
    
    private static void updateVersionManagement() {
        try {
            // The stored app.version.current is compared with this value. When they differ,
            // onVersionChanged receives both, and the old value is kept as app.version.previous.
            String currentLibVersion = "1.3.2";
            
            if (currentLibVersion == null) {
                throw new NullPointerException("Unable to retrieve current lib version");
            }
            
            // On the very first start only the current version is recorded, without calling
            // onVersionChanged.
            String mostRecentLibVersion = ConfigManager.getInstance(LifecycleManager.getInstance().getContext()).get("app.version.current");
            
            // Existence check
            if (mostRecentLibVersion == null)  {
                // No current version set
                ConfigManager.getInstance(LifecycleManager.getInstance().getContext()).set("app.version.current", currentLibVersion, true);
            }
            else if (!mostRecentLibVersion.equals(currentLibVersion))  {
                // Lib version changed
                onVersionChanged(mostRecentLibVersion, currentLibVersion);
                
                // Set the new version in config
                ConfigManager.getInstance(LifecycleManager.getInstance().getContext()).set("app.version.current", currentLibVersion, true);
                ConfigManager.getInstance(LifecycleManager.getInstance().getContext()).set("app.version.previous", mostRecentLibVersion, true);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so a failing config store doesn't abort onStart.
            Logger.error("Error on updateVersionManagement", e);
        }
    }
    
    private static void onVersionChanged(String oldVersion, String newVersion) {
    }
}
