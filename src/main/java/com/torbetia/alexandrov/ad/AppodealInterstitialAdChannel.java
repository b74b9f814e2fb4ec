/*
 * Connects Appodeal interstitials to the channel contract. The SDK callbacks set in the
 * constructor forward load, failure, show, close and expiry to the channel's own event methods,
 * and the SDK is initialized whenever an Activity is available, either when a manager is attached
 * or when the activity changes. Showing needs both an Activity and an interstitial that Appodeal
 * reports as loaded.
 */
package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;

public class AppodealInterstitialAdChannel extends AdChannel {
    //-------------------------------------------------------------------------
    public AppodealInterstitialAdChannel(String p_adId) {
        super(p_adId);
        Appodeal.disableLocationPermissionCheck();
        // Callbacks are set through a static Appodeal call rather than on an instance, so they go
        // to whichever channel of this type set them last.
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                AppodealInterstitialAdChannel.this.onAdLoaded();
            }

            @Override
            public void onInterstitialFailedToLoad() {
                AppodealInterstitialAdChannel.this.onAdFailedToLoad();
            }

            @Override
            public void onInterstitialShown() {
                AppodealInterstitialAdChannel.this.onAdOpened();
            }

            // Clicks are not forwarded.
            @Override
            public void onInterstitialClicked() {
            }

            @Override
            public void onInterstitialClosed() {
                // Closing is reported as closed and then finished, since this interstitial has no
                // separate completion callback.
                AppodealInterstitialAdChannel.this.onAdClosed();
                AppodealInterstitialAdChannel.this.onAdFinished();
            }

            @Override
            public void onInterstitialExpired() {
                AppodealInterstitialAdChannel.this.onAdExpired();
            }
        });
    }

    //-------------------------------------------------------------------------
    @Override
    protected void setManager(@NonNull AdManager p_manager)  {
        super.setManager(p_manager);

        // The manager is reset to null when the channel is removed.
        Activity __act = p_manager != null ? p_manager.getActivity() : null;
        // Without an Activity the SDK is not initialized here; onActivityChanged does it once
        // setActivity supplies one.
        if(__act != null)   {
            initialize(__act);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void requestAd()      {

    }

    //-------------------------------------------------------------------------
    @Override
    protected void onActivityChanged(Activity p_activity)  {
        super.onActivityChanged(p_activity);

        // A null activity leaves the SDK as it is.
        if(p_activity != null)   {
            initialize(p_activity);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected synchronized boolean showAd()    {
        boolean __result = false;

        Activity __act = m_manager.getActivity();

        // Returns false when there is no Activity or nothing is loaded; otherwise the result comes
        // from Appodeal.show.
        if(__act != null && Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            __result = Appodeal.show(__act, Appodeal.INTERSTITIAL);
        }
        return __result;
    }

    //-------------------------------------------------------------------------
    private void initialize(Activity p_activity) {
        // Runs again on every attach and every activity change, each time with this channel's ID
        // for the interstitial type only.
        Appodeal.initialize(p_activity, m_adId, Appodeal.INTERSTITIAL);
        // Testing is only ever switched on, never back off; subclasses turn it on by overriding
        // isTesting.
        if(isTesting()) {
            Appodeal.setTesting(true);
        }
    }

    //-------------------------------------------------------------------------
    protected boolean isTesting()   { return false; }

}
