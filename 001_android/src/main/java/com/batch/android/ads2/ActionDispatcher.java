/*
 * Routes the public ads calls to an ad loader, opens the impression database, and relays ad
 * lifecycle events to the callers' listeners. The start method checks the prerequisites, opens a
 * fresh database, creates or reuses the impression uploader, and picks an automatic or manual
 * loader from autoLoad. Each public entry point defers its work through
 * LifecycleManager.runIfState(READY, ...) and treats a false return as "not started". Display
 * listeners are keyed by ad id when an ad activity is launched and removed on close or no-ad. The
 * UploadTask callbacks prune or retry stored impressions and send again after a full batch.
 */
package com.batch.android.ads2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.batch.android.AdActivity;
import com.batch.android.AdDisplayListener;
import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchAdsListener;
import com.batch.android.BatchInterstitialListener;
import com.batch.android.BatchNativeAd;
import com.batch.android.BatchNativeAdListener;
import com.batch.android.AdvertisingID;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdType;
import com.batch.android.ads.ImpressionDatabase;
import com.batch.android.ads.ImpressionWebService;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.a.b.InterstitialAdLoader;
import com.batch.android.a.b.AbstractAdLoader;
import com.batch.android.ads.loader.ManualAdLoader;
import com.batch.android.display.DisplayManager;
import com.batch.android.util.ClickUrlBuilder;
import com.batch.android.util.ClickUrlParameter;
import com.batch.android.e.ConfigManager;
import com.batch.android.e.Logger;
import com.batch.android.e.Md5;
import com.batch.android.core.DeviceInfo;
import com.batch.android.core.GooglePlayServicesHelper;
import com.batch.android.event.ImpressionEvent;
import com.batch.android.upload.UploadTask;
import com.batch.android.lifecycle.State;
import com.batch.android.lifecycle.StateListener;
import com.batch.android.lifecycle.LifecycleManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal handler for the public Batch api
 */
public final class ActionDispatcher extends BaseModule implements UploadTask.Listener {

    /**
     * Defaults to automatic loading; setAutoLoad can change it only while the lifecycle is OFF,
     * and start reads it to choose which loader class to build.
     */
    private boolean autoLoad = true;
    
    /**
     * Database containing ad impressions
     */
    private ImpressionDatabase impressionDatabase;

    /**
     * Created on the first start and kept across later starts, so one uploader instance reports
     * back to this dispatcher through the UploadTask.Listener callbacks.
     */
    private UploadTask impressionTracker;
    /**
     * Read from the "impressiontracker.batch.quantity" config parameter in start; it stays 0 until
     * start parses it, and it is both the page size for getPendingEvents and the full-batch test
     * in onSendSuccess.
     */
    private int batchQuantity;

    /**
     * Replaced on each successful start, and the new loader receives the previous one;
     * loadForPlacement casts it to ManualAdLoader, which matches only when autoLoad was false at
     * start.
     */
    private AbstractAdLoader adProvider;
    
    /**
     * Is a display currently happening?
     */
    private AtomicBoolean displaying = new AtomicBoolean(false);
    
    /**
     * Ad display listeners
     */
    private Map<String, AdDisplayListener> displayListeners = new HashMap<String, AdDisplayListener>();

    //region BatchAds public

    public boolean hasAdReadyForPlacement(final String placement) {
        // A null placement is a caller error and fails fast, before any lifecycle state is
        // checked.
        if (placement == null) {
            throw new NullPointerException("Batch.Ads.hasAdReadyForPlacement called with null placement");
        }
        // The flag stays false unless the READY runnable runs, finds the integration supported,
        // and gets an ad, so a stopped SDK also answers false.
        final AtomicBoolean result = new AtomicBoolean(false);

        LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
            @Override
            public void run() {

                if (!isAdsSupported(LifecycleManager.getInstance().getContext())) {
                    Logger.log(false, "Batch.Ads.hasAdReadyForPlacement called while your Batch Ads integration is not complete, please check your logcat errors for more details.");
                    return;
                }
                // Passes false as the second argument, whereas display passes true for the same
                // lookup.
                Ad ad = adProvider.findBestAd(placement, false);

                result.set((ad != null));
            }
        });

        // Reads whatever the runnable stored; there is no separate error path, and every failure
        // shows up as false.
        return result.get();
    }

    public void setAutoLoad(final boolean autoLoad) {
        // runIfState returns false when the current state is not OFF, and in that case only a
        // warning is logged and the flag keeps its old value.
        if (!LifecycleManager.getInstance().runIfState(State.OFF, new Runnable() {
            @Override
            public void run() {
                ActionDispatcher.this.autoLoad = autoLoad;
            }
        })) {
            Logger.log(false, "Batch.Ads.setAutoLoad called when Batch is already started, you must call it before the start of your application, typically on your Application.onCreate");
        }
    }

    /**
     * Both public overloads widen the listener to Object so that one private method serves them,
     * and the callbacks later dispatch on its runtime type.
     */
    public void loadForPlacement(final String placement, final BatchAdsListener listener) {
        loadForPlacement(placement, (Object) listener);
    }

    public void loadForPlacement(final String placement, final BatchInterstitialListener listener) {
        loadForPlacement(placement, (Object)listener);
    }

    /**
     * Manual loading only: in automatic mode the call is ignored with a log, and a null placement
     * is then rejected with an exception.
     */
    private void loadForPlacement(final String placement, final Object listener) {
        // Checked before the null placement test, so in automatic mode a null placement is logged
        // and ignored rather than thrown.
        if (autoLoad) {
            Logger.log(false, "Batch.Ads.loadForPlacement called with automatic load mode activated, does nothing.");
            return;
        }

        if (placement == null) {
            throw new NullPointerException("Batch.Ads.loadForPlacement called with null placement");
        }

        // Manual loading needs the READY state; when runIfState refuses, the listener is never
        // called and only a log line is written.
        if (!LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
            @Override
            public void run() {

                if (!isAdsSupported(LifecycleManager.getInstance().getContext())) {
                    Logger.log(false, "Batch.Ads.loadForPlacement called while your Batch Ads integration is not complete, please check your logcat errors for more details.");
                    return;
                }

                ((ManualAdLoader)adProvider).loadForPlacement(placement, new BatchInterstitialListener() {
                    @Override
                    public void onFailedToLoadInterstitial(final String placementRef, final BatchAdsError error) {
                        // Each loader result is reposted to the main thread, so the caller's
                        // listener is always invoked there, whatever thread the loader reports on.
                        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null listener is accepted, and the results are then dropped; a
                                // BatchAdsListener gets the older callback names, while a
                                // BatchInterstitialListener gets the same events under its own
                                // names.
                                if (listener != null) {
                                    if (listener instanceof BatchAdsListener) {
                                        ((BatchAdsListener)listener).onFailToLoadAdForPlacement(placementRef, error);
                                    } else if (listener instanceof BatchInterstitialListener) {
                                        ((BatchInterstitialListener)listener).onFailedToLoadInterstitial(placementRef, error);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onInterstitialReady(final String placementRef) {
                        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    if (listener instanceof BatchAdsListener) {
                                        ((BatchAdsListener)listener).onAdAvailableForPlacement(placementRef);
                                    } else if (listener instanceof BatchInterstitialListener) {
                                        ((BatchInterstitialListener)listener).onInterstitialReady(placementRef);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        })) {
            Logger.log(false, "Batch.Ads.loadForPlacement called when Batch is not started, you must call Batch.onStart before any other action.");
        }
    }

    /**
     * Display an ad
     *
     * @param activity The activity currently displaying the ad
     * @param placement The placement to display an ad for
     * @param listener {@link AdDisplayListener} that can process asynchronous events
     * @return If an ad was found and displayed
     */
    public boolean display(final Activity activity, final String placement, final AdDisplayListener listener) {
        // Only one display may run at once: a concurrent caller gets false and a posted
        // onNoAdDisplayed. The flag covers only this synchronous method body, not the lifetime of
        // the launched activity.
        if (! displaying.compareAndSet(false, true)) {
            Logger.log(false, "Batch.Ads.display called while another ad is being displayed.");
            LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onNoAdDisplayed();
                    }
                }
            });
            return false;
        }

        // The finally block clears the display flag on every return path below, including the
        // early null-argument returns.
        try {
            // Each early failure posts onNoAdDisplayed to the main thread instead of calling it
            // inline, so listeners see one consistent thread for every outcome.
            if (activity == null) {
                Logger.log(false, "Batch.Ads.display called with a null activity.");
                LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onNoAdDisplayed();
                        }
                    }
                });
                return false;
            }

            if (placement == null) {
                Logger.log(false, "Batch.Ads.display called with a null placement reference.");
                LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onNoAdDisplayed();
                        }
                    }
                });
                return false;
            }

            // Only the path that actually starts AdActivity sets this to true, and the method
            // returns it combined with started.
            final AtomicBoolean succeeded = new AtomicBoolean(false);
            boolean started = LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isAdsSupported(LifecycleManager.getInstance().getContext())) {
                            Logger.log(false, "Batch.Ads.display called while your Batch Ads integration is not complete, please check your logcat errors for more details.");
                            succeeded.set(false);

                            LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onNoAdDisplayed();
                                    }
                                }
                            });
                            return;
                        }

                        // Passing true here asks the loader for an ad to show, unlike the
                        // readiness check, which passes false.
                        final InterstitialAd adToLoad = adProvider.findBestAd(placement, true);

                        // A missing ad returns without touching succeeded, so the method answers
                        // false and the listener hears onNoAdDisplayed.
                        if (adToLoad == null) {
                            // No ad available for this placement
                            LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onNoAdDisplayed();
                                    }
                                }
                            });
                            return;
                        }

                        // Check if the listener is already defined (indicating that another ad is in progress)
                        if (displayListeners.containsKey(adToLoad.getId())) {
                            succeeded.set(false);
                            Logger.log(false, "Batch.Ads.display : a runtime error ocurred during ad display, maybe you called Batch.Ads.display twice in a row?");
                            LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onNoAdDisplayed();
                                    }
                                }
                            });
                            return;
                        }

                        // The ad object and the placement travel to AdActivity as the extras
                        // "ba_ad" and "ba_placement".
                        Intent intent = new Intent(activity, AdActivity.class);
                        intent.putExtra("ba_ad", adToLoad);
                        intent.putExtra("ba_placement", placement);
                        activity.startActivity(intent);

                        // Disable switch animation
                        activity.overridePendingTransition(0, 0);

                        succeeded.set(true);

                        // The listener is registered after startActivity succeeds, keyed by ad id,
                        // and trackClose or trackNoAd later remove it; click and cancel events
                        // leave it in place.
                        if (listener != null) {
                            displayListeners.put(adToLoad.getId(), listener);
                        }

                    } catch (Exception e) {
                        // Any exception while launching, for example from startActivity, turns
                        // into a logged error, onNoAdDisplayed, and a false result.
                        Logger.error("Error while starting AdActivity for placement " + placement, e);
                        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onNoAdDisplayed();
                                }
                            }
                        });
                        succeeded.set(false);
                    }
                }
            });



            // When the lifecycle is not READY, the failure callback goes through the activity's UI
            // thread rather than LifecycleManager, since the module may not be running.
            if (!started) {
                Logger.log(false, "Batch.Ads.display called when Batch is not started, you must call Batch.onStart before any other action");
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onNoAdDisplayed();
                            }
                        }
                    });
                }
            }

            // True only when the READY runnable ran and the activity launch completed without an
            // exception.
            return started && succeeded.get();
        } finally {
            // Reset here so that a later display can proceed, even though the ad activity may
            // still be on screen.
            displaying.set(false);
        }
    }

    /**
     * Loads a native ad through the current loader; flags are passed through unchanged, and the
     * two-argument overload supplies 0.
     */
    public void loadNativeAd(final BatchNativeAd nativeAd, final BatchNativeAdListener listener, final int flags) {

        // Without a listener there is nobody to tell, so the call returns after logging.
        if (listener == null) {
            Logger.log(false, "Batch.Ads.loadNativeAd called with a null listener, abording.");
            return;
        } 

        if (nativeAd == null) {
            Logger.log(false, "Batch.Ads.loadNativeAd called with a null ad, calling error callback now.");
            // This failure is reported synchronously on the caller's thread, unlike the posted
            // failures inside the READY runnable below.
            listener.onFailToLoadNativeAd(null, BatchAdsError.UNEXPECTED_ERROR);
            return;
        }

        // When the lifecycle is not READY, nothing calls the listener; the only trace is the log
        // written below.
        boolean started = LifecycleManager.getInstance().runIfState(State.READY, new Runnable() {
            @Override
            public void run() {

                if (!isAdsSupported(LifecycleManager.getInstance().getContext())) {
                    Logger.log(false, "Batch.Ads.loadNativeAd called while your Batch Ads integration is not complete, please check your logcat errors for more details.");
                    LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailToLoadNativeAd(nativeAd, BatchAdsError.UNEXPECTED_ERROR);
                        }
                    });
                    return;
                }

                // A native ad object is single-use: any state other than NOT_LOADED is rejected
                // with UNEXPECTED_ERROR.
                if (nativeAd.getState() != BatchNativeAd.State.NOT_LOADED) {
                    LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(false, "Batch.Ads.loadNativeAd called with an already used ad, abording");
                            listener.onFailToLoadNativeAd(nativeAd, BatchAdsError.UNEXPECTED_ERROR);
                        }
                    });
                    return;
                }

                // The loader becomes responsible for the listener's success and failure callbacks
                // from here on.
                adProvider.loadNativeAdWithFlags(nativeAd, listener, flags);
            }
        });

        if (!started) {
            Logger.log(false, "Batch.Ads.loadNativeAd called when Batch is not started, you must call Batch.onStart before any other action");
        }
    }

    public void loadNativeAd(final BatchNativeAd nativeAd, final BatchNativeAdListener listener) {
        // Flags 0 are used when none are given.
        loadNativeAd(nativeAd, listener, 0);
    }

    //endregion

    //region Module interface

    @Override
    public void start() {
        // Each prerequisite returns early with its own log line, leaving the database, tracker,
        // and loader unchanged. These are the same four checks that isAdsSupported combines, in
        // the same order.
        if (! hasAdActivity(LifecycleManager.getInstance().getContext())) {
            Logger.debug("Batch.Ad not activated");
            return;
        }

        if (!GooglePlayServicesHelper.isUpToDate(LifecycleManager.getInstance().getContext())) {
            Logger.log(false, "Batch.Ads : Batch Ads require Google Play Services up-to-date, please include GooglePlayServices into your app (at least core module), more info: https://batch.com/");
            return;
        }

        if (!Batch.shouldUseAdvertisingID()) {
            Logger.log(false, "Batch.Ads : Batch Ads requires AdvertisingId, you should allow usage in the Config. More info: https://batch.com/");
            return;
        }

        if (! Md5.hasPermission("android.permission.ACCESS_NETWORK_STATE", LifecycleManager.getInstance().getContext())) {
            Logger.log(false, "Batch.Ads : Batch Ads requires the permission android.permission.ACCESS_NETWORK_STATE. More info: https://batch.com/");
            return;
        }

        try {
            // A missing or non-numeric parameter throws here, and the catch below then skips the
            // database, tracker, and loader setup entirely.
            batchQuantity = Integer.parseInt(ConfigManager.getInstance(LifecycleManager.getInstance().getContext()).getParameter("impressiontracker.batch.quantity"));

            // A start without destroy, after a stop or a push open, closes the database it replaces
            closeDatabase();
            // The previous database is closed first, so only one open connection exists, and the
            // new loader is built on this instance.
            impressionDatabase = new ImpressionDatabase(LifecycleManager.getInstance().getContext());
            impressionDatabase.open();

            // The tracker is built once with this dispatcher as its listener; later starts reuse
            // it and only trigger a new send.
            if (impressionTracker == null) {
                impressionTracker = new ImpressionWebService(LifecycleManager.getInstance(), this);
            }

            // Flushes impressions stored by earlier sessions as soon as the database is open.
            impressionTracker.send();

            // The mode is fixed at start: changing autoLoad afterwards is refused, so the loader
            // type matches the flag until the next start.
            adProvider = autoLoad ? new InterstitialAdLoader(impressionDatabase, adProvider) : new ManualAdLoader(impressionDatabase, adProvider);

        } catch (Exception e) {
            // Any setup failure is logged and swallowed, so the SDK start goes on without the ads
            // module being ready.
            Logger.error("Error while starting impression tracking module", e);
        }
    }

    @Override
    public void onStarted() {}

    @Override
    public void stop() {
        // Only the loader is destroyed; the database stays open until destroy or the next start,
        // and adProvider keeps its reference to the destroyed loader.
        if (adProvider != null) {
            adProvider.destroy();
        }
    }

    @Override
    public void destroy() {
        // Closing is delegated to closeDatabase, which also nulls the field, so the impression
        // paths that check for null stop writing.
        closeDatabase();
    }

    /**
     * Close the database
     */
    private void closeDatabase() {
        // Close errors are logged and not rethrown, so the field is cleared even when close fails.
        try {
            if (impressionDatabase != null) {
                impressionDatabase.close();
            }
        } catch (Exception e) {
            Logger.error("Error while closing  ads DB", e);
        }

        // A null database tells getPendingEvents and trackImpression that nothing is stored.
        impressionDatabase = null;
    }
    
    //endregion

    // region trackers

    public void trackImpression(final Ad ad, final String placementId) {
        // Runs with the current lifecycle state; when it is OFF the impression is neither recorded
        // nor stored, and the loader is not told.
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (state != State.OFF) {
                    // The display manager receives the database even when it is null, and the null
                    // check applies only to the event storage below.
                    DisplayManager.getInstance().recordDisplay(impressionDatabase, ad, placementId);

                    if (impressionDatabase != null) {
                        // Each event key is "impression-" followed by the ad id, e.g. ad id "42"
                        // gives "impression-42", and it carries the parameters from
                        // buildImpressionParams.
                        ImpressionEvent displayEvent = new ImpressionEvent(new Date().getTime(), "impression-" + ad.getId(), buildImpressionParams(ad, placementId));
                        impressionDatabase.add(displayEvent);
                        impressionTracker.send();
                    }

                    // Tells the loader the ad was used for this placement, after the impression
                    // has been recorded.
                    adProvider.onAdConsumed(ad, placementId);
                }
            }
        });
        // Only interstitial ads notify a display listener, and this notification is posted
        // whatever the lifecycle state.
        if (ad instanceof InterstitialAd) {
            LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdDisplayListener interstitialListener = displayListeners.get(ad.getId());
                    if (interstitialListener != null) {
                        interstitialListener.onAdDisplayed();
                    }
                }
            });
        }
    }

    /**
     * Click and cancel events only notify the registered listener and keep it, since a close or
     * no-ad event still follows.
     */
    public void trackClick(final Ad ad, final String placementId) {
        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdDisplayListener interstitialListener = displayListeners.get(ad.getId());
                if (interstitialListener != null) {
                    interstitialListener.onAdClicked();
                }
            }
        });
    }

    public void trackCancel(final Ad ad, final String placementId) {
        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdDisplayListener interstitialListener = displayListeners.get(ad.getId());
                if (interstitialListener != null) {
                    interstitialListener.onAdCancelled();
                }
            }
        });
    }

    public void trackClose(final Ad ad, final String placementId) {
        LifecycleManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The listener is removed after onAdClosed, which frees the ad id so that display
                // can show the same ad again.
                AdDisplayListener interstitialListener = displayListeners.get(ad.getId());
                if (interstitialListener != null) {
                    interstitialListener.onAdClosed();
                    displayListeners.remove(ad.getId());
                }
            }
        });
    }

    /**
     * A null ad skips the listener lookup, but it is still handed to the loader's onAdExpired
     * below.
     */
    public void trackNoAd(final Ad ad, final String placementId) {
        if (ad != null) {
            LifecycleManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdDisplayListener interstitialListener = displayListeners.get(ad.getId());
                    if (interstitialListener != null) {
                        interstitialListener.onNoAdDisplayed();
                        displayListeners.remove(ad.getId());
                    }
                }
            });
        }

        // Runs on the calling thread, not the main thread, and marks the ad as expired for its
        // placement.
        adProvider.onAdExpired(ad, placementId);
    }

    //endregion

    //region AdDisplayer methods

    /**
     * Build the click URL for the given ad
     *
     * @param ad to build the click url for
     * @param placementId the placement the ad was displayed on
     * @return the uri
     */
    public Uri buildClickUrl(Ad ad, String placementId) {
        try {
            // The click URL is rebuilt with identifier query parameters; any failure falls back to
            // parsing the ad's raw click URL.
            ClickUrlBuilder ub = new ClickUrlBuilder(ad.getClickUrl(), null, null);

            // Each identifier is added only when its config switch allows it and a value is
            // available, so either may be absent.
            String valAdvertisingId = Batch.shouldUseAdvertisingID() ? AdvertisingID.getInstance(LifecycleManager.getInstance().getContext()).getAdvertisingId() : null;
            if (valAdvertisingId != null) {
                ub.addParameter(ClickUrlParameter.ADVERTISING_ID.key, valAdvertisingId);
            }
            String valAndroidId = Batch.shouldUseAndroidID() ? DeviceInfo.getFallbackId(LifecycleManager.getInstance().getContext()) : null;
            if (valAndroidId != null) {
                ub.addParameter(ClickUrlParameter.ANDROID_ID.key, valAndroidId);
            }
            // The placement is always appended under the key "plt".
            ub.addParameter("plt", placementId);

            return Uri.parse(ub.build().toString());

        } catch (Exception e) {
            Logger.error("Error while building click url", e);
        }

        // Reached only after an exception, and then it returns the unmodified click URL.
        return Uri.parse(ad.getClickUrl());
    }
    //endregion

    public Ad fetchAd(final String id, final AdType type) {
        // The lookup runs through runOnMainThread, and the result is read back from this
        // reference; it is null when findAd found nothing.
        final AtomicReference<Ad> reference = new AtomicReference<>();
        LifecycleManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                reference.set(adProvider.findAd(id, type));
            }
        });

        return reference.get();
    }

    /**
     * Builds the parameter map attached to each impression event: viewable id, module id, campaign
     * id as a string, and placement.
     */
    private Map<String, Object> buildImpressionParams(Ad ad, String placementId) {
        Map<String, Object> displayParameters = new HashMap<String, Object>();
        displayParameters.put("viewableId", ad.getViewableId());
        displayParameters.put("moduleId", ad.getId());
        // campaignId carries the campaign id as a string, for example a campaign id of 1500 becomes
        // "1500".
        displayParameters.put("campaignId", String.valueOf(ad.getCampaignId()));
        displayParameters.put("placementId", placementId);
        return displayParameters;
    }

    private boolean hasAdActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        // An explicit component intent for AdActivity in this package, so the query answers
        // whether the manifest declares that activity.
        Intent intent = new Intent().setClassName(context, AdActivity.class.getName());

        // At least one matching activity means the ad activity can be launched; an empty list
        // disables the module.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfos.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Build a key from an ad type and a placement
     */
    public static String makeKey(String placementId, AdType adType) {
        // Joins the type name and placement with a dash, e.g. a type whose toString is "T" and the
        // placement "home" give "T-home".
        return adType.toString() + "-" + placementId;
    }

    //region Impressions

    @Override
    public void onSendSuccess(final List<ImpressionEvent> impressions) {
        Logger.debug("AdImpression : onSendSuccess");
        // Confirmed impressions are deleted by key, unless the lifecycle is OFF.
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (state != State.OFF) {
                    List<String> sentKeys = new ArrayList<String>();
                    for (ImpressionEvent event : impressions) {
                        sentKeys.add(event.getKey());
                    }
                    impressionDatabase.delete(sentKeys.toArray(new String[sentKeys.size()]));

                    // If we reached our limit, send again
                    if (impressions.size() == batchQuantity) {
                        // A short batch means the database had fewer than batchQuantity pending,
                        // so sending stops until the next trigger; e.g. with 20, a batch of 20
                        // sends again and a batch of 7 does not.
                        impressionTracker.send();
                    }
                }
            }
        });

    }

    @Override
    public void onSendFailure(final List<ImpressionEvent> impressions) {
        Logger.debug("AdImpression : onSendFailure");
        // Failed events are split by expiry: unexpired ones are marked for retry and expired ones
        // are discarded.
        LifecycleManager.getInstance().execute(new StateListener() {
            @Override
            public void onState(State state) {
                if (state != State.OFF) {
                    List<String> markForRetry = new ArrayList<String>();
                    List<String> discard = new ArrayList<String>();
                    // Each event goes into exactly one of the two lists, based on its own
                    // isExpired check.
                    for (ImpressionEvent event : impressions) {
                        if (!event.isExpired()) {
                            markForRetry.add(event.getKey());
                        } else {
                            discard.add(event.getKey());
                        }
                    }
                    // Empty lists skip the database call, so a failure with no events touches
                    // nothing.
                    if (!markForRetry.isEmpty()) {
                        impressionDatabase.markForRetry(markForRetry.toArray(new String[markForRetry.size()]));
                    }

                    if (!discard.isEmpty()) {
                        impressionDatabase.discard(discard.toArray(new String[discard.size()]));
                    }
                }
            }
        });
    }

    @Override
    public List<ImpressionEvent> getPendingEvents() {
        // Reads up to batchQuantity stored impressions via runOnMainThread and returns the list it
        // filled.
        final ArrayList<ImpressionEvent> pending = new ArrayList<>();
        LifecycleManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The same batchQuantity is used here, which is what the full-batch test in
                // onSendSuccess compares against. After destroy() there is no database: nothing
                // is pending.
                if (impressionDatabase != null) {
                    pending.addAll(impressionDatabase.getImpressions(batchQuantity));
                }
            }
        });
        return pending;
    }

    //endregion

    @Override
    public String getName() {
        return "ads";
    }

    @Override
    public int getStatus() {
        // Reports 1 when every ads prerequisite holds and 0 otherwise, including when no context
        // is available.
        Context context = LifecycleManager.getInstance().getContext();
        
        if (context != null) {
            return (isAdsSupported(context)) ? 1 : 0;
        }
        
        return 0;
    }

    private boolean isAdsSupported(Context context) {
        // Combines the same four checks that start runs one by one; the public calls use it to
        // refuse work while the integration is incomplete.
        return (hasAdActivity(context) &&
                GooglePlayServicesHelper.isUpToDate(context) &&
                Batch.shouldUseAdvertisingID() &&
                Md5.hasPermission("android.permission.ACCESS_NETWORK_STATE", context));
    }

    //region Singleton
    private static ActionDispatcher instance;

    static {
        // Created eagerly when the class loads, so getInstance never returns null.
        instance = new ActionDispatcher();
    }
    
    /**
     * @return The singleton instance.
     */
    public static ActionDispatcher getInstance() {
        return instance;
    }
    //endregion
}
