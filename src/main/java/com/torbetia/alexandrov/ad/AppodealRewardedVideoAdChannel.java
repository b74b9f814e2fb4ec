/*
 * Connects Appodeal rewarded video to the channel contract, in the same way as the interstitial
 * channel. Callbacks set in the constructor forward the SDK's events, the SDK is initialized with
 * the rewarded video type whenever an Activity is available, and showing needs both an Activity
 * and a loaded video. Closing and finishing come from separate SDK callbacks, so a video that
 * closes without a reward yields only onAdClosed.
 */
package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;

public class AppodealRewardedVideoAdChannel extends AdChannel {
    //-------------------------------------------------------------------------
    public AppodealRewardedVideoAdChannel(String p_adId) {
        super(p_adId);
        Appodeal.disableLocationPermissionCheck();
        // Set through a static Appodeal call, so the most recently built rewarded channel receives
        // these events.
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean isPrecache) {
                AppodealRewardedVideoAdChannel.this.onAdLoaded();
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                AppodealRewardedVideoAdChannel.this.onAdFailedToLoad();
            }

            @Override
            public void onRewardedVideoShown() {
                AppodealRewardedVideoAdChannel.this.onAdOpened();
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                // The SDK's finished flag is ignored; finishing is reported only by
                // onRewardedVideoFinished.
                AppodealRewardedVideoAdChannel.this.onAdClosed();
            }

            @Override
            public void onRewardedVideoFinished(double amount, String name) {
                // The reward amount and name are not passed on; listeners only learn that the
                // video finished.
                AppodealRewardedVideoAdChannel.this.onAdFinished();
            }

            @Override
            public void onRewardedVideoExpired() {
                AppodealRewardedVideoAdChannel.this.onAdExpired();
            }
        });
    }

    //-------------------------------------------------------------------------
    @Override
    protected void setManager(@NonNull AdManager p_manager)  {
        super.setManager(p_manager);

        // The manager is reset to null when the channel is removed.
        Activity __act = p_manager != null ? p_manager.getActivity() : null;
        // Without an Activity, initialization waits for onActivityChanged.
        if(__act != null)   {
            initialize(__act);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void requestAd()      { }

    //-------------------------------------------------------------------------
    @Override
    protected void onActivityChanged(Activity p_activity)  {
        super.onActivityChanged(p_activity);

        // A null activity leaves the SDK untouched.
        if(p_activity != null)   {
            initialize(p_activity);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected synchronized boolean showAd()    {
        boolean __result = false;

        Activity __act = m_manager.getActivity();

        // False unless an Activity exists and a rewarded video is loaded; the show result is
        // returned as is.
        if(__act != null && Appodeal.isLoaded(Appodeal.REWARDED_VIDEO))  {
            __result = Appodeal.show(__act, Appodeal.REWARDED_VIDEO);
        }

        return __result;
    }

    //-------------------------------------------------------------------------
    private void initialize(Activity p_activity) {
        // Called on each attach and activity change; setTesting below is applied after each
        // initialization.
        Appodeal.initialize(p_activity, m_adId, Appodeal.REWARDED_VIDEO);
        if(isTesting()) {
            Appodeal.setTesting(true);
        }
    }

    //-------------------------------------------------------------------------
    protected boolean isTesting()   { return false; }

}
