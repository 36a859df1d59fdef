/*
 * An activity that sets the SDK config once in onCreate, passes each lifecycle step and each new
 * intent to the SDK, and offers methods that run the SDK's ad, unlock and push calls. Each
 * callback's outcome goes through report, which logs it and appends it to results. Callers poll
 * results to learn when an asynchronous call has finished. results is a CopyOnWriteArrayList, so
 * it can be iterated while callbacks add to it.
 */
package com.batch.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.batch.android.AdDisplayListener;
import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchNativeAd;
import com.batch.android.BatchNativeAdListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.Config;
import com.batch.android.FailReason;
import com.batch.android.Offer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's activity using the SDK: it sets the config, starts and stops the SDK with its own
 * lifecycle and uses the public calls. What each call returned goes to {@link #results}.
 */
public class ExampleActivity extends Activity
{
    public static final String API_KEY = "54F70F8FDA7BD8AEEF03C3F28C6E";

    public final List<String> results = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The config is set here so that it is in place before onStart hands the activity to the
        // SDK.
        Batch.setConfig(new Config(API_KEY));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Batch.onStart(this);
    }

    @Override
    protected void onStop()
    {
        // The SDK is told before the activity's own stop runs, the reverse of onStart, where it is
        // told after super.
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Batch.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents delivered to an activity that is already running reach the SDK only through this
        // call.
        Batch.onNewIntent(this, intent);
    }

    private void report(String result)
    {
        Log.i("Example", result);
        // The same line goes to the log and to results; results is what callers wait on.
        results.add(result);
    }

    public void showInterstitial()
    {
        // The outcome arrives through displayListener's callbacks, not as a return value.
        Batch.Ads.displayInterstitial(this, Batch.DEFAULT_PLACEMENT, displayListener);
    }

    public void loadNativeAd()
    {
        Batch.Ads.loadNativeAd(new BatchNativeAd("NATIVE"), new BatchNativeAdListener()
        {
            @Override
            public void onAdReady(BatchNativeAd nativeAd)
            {
                report("native ad: " + nativeAd.getTitle() + " - " + nativeAd.getDescription() + " [" + nativeAd.getCallToAction() + "]");
                // The ad is reported as shown only after its texts have been recorded.
                nativeAd.reportShown();
            }

            @Override
            public void onFailToLoadNativeAd(BatchNativeAd nativeAd, BatchAdsError error)
            {
                report("native ad failed: " + error);
            }
        });
    }

    public void redeemCode(String code)
    {
        Batch.Unlock.redeemCode(code, new BatchCodeListener()
        {
            @Override
            public void onRedeemCodeSuccess(String code, List<Offer> offers)
            {
                // One result line is added per offer, so a code that unlocks no offers adds
                // nothing to results.
                for (Offer offer : offers) {
                    report("code " + code + ": " + offer.getReference() + " features " + offer.getFeatures() + " resources " + offer.getResources());
                }
            }

            @Override
            public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo info)
            {
                report("code " + code + " failed: " + reason);
            }
        });
    }

    public void restore()
    {
        Batch.Unlock.restore(new BatchRestoreListener()
        {
            @Override
            public void onRestoreSucceeded(List<String> features, List<String> resources)
            {
                report("restored features " + features + " resources " + resources);
            }

            @Override
            public void onRestoreFailed(FailReason reason)
            {
                report("restore failed: " + reason);
            }
        });
    }

    public void showPush(Intent push)
    {
        // A line is reported only when the SDK agrees to display the push; a push without a title
        // extra reports "push displayed: null".
        if (Batch.Push.shouldDisplayPush(this, push)) {
            Batch.Push.displayNotification(this, push);
            report("push displayed: " + push.getStringExtra(Batch.Push.TITLE_KEY));
        }
    }

    /**
     * The listener given to the interstitial display
     */
    public final AdDisplayListener displayListener = new AdDisplayListener()
    {
        @Override
        public void onNoAdDisplayed()
        {
            report("no ad displayed");
        }

        @Override
        public void onAdDisplayed()
        {
            report("ad displayed");
        }

        @Override
        public void onAdClosed()
        {
            report("ad closed");
        }

        @Override
        public void onAdCancelled()
        {
            report("ad cancelled");
        }

        @Override
        public void onAdClicked()
        {
            report("ad clicked");
        }
    };
}
