/*
 * Loads Google rewarded video ads and holds a loaded one until it is shown. Each requestAd
 * initializes the SDK, gets the SDK's rewarded video object, sets its listener and then loads with
 * a mature-audience rating extra and an optional test device, so any load callback reaches the
 * current listener. When the source is inaccessible or any step throws, the request is retried
 * after AD_PERIOD_TICK. showAd uses up the loaded ad and asks for the next one a second later.
 */
package com.torbetia.alexandrov.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.concurrent.TimeUnit;

public class GoogleRewardedVideoAdChannel extends AdChannel {
    //-------------------------------------------------------------------------
    private RewardedVideoAd m_ad = null;

    //-------------------------------------------------------------------------
    public GoogleRewardedVideoAdChannel(String p_adId) {
        super(p_adId);
    }

    @Override
    protected void requestAd() {
        // Needs an attached manager; addChannel attaches it before scheduling the first request.
        Context __context = m_manager.getContext();

        try {
            if(m_manager.isSourceAccessible()) {
                MobileAds.initialize(__context);

                // The object comes from the SDK rather than a constructor, and its listener is
                // replaced on every request.
                final RewardedVideoAd __ad = MobileAds.getRewardedVideoAdInstance(__context);

                Log.i(m_adId, "Start load AD");

                AdRequest.Builder __builder = new AdRequest.Builder();

                Bundle __extras = new Bundle();
                __extras.putString("max_ad_content_rating", RequestConfiguration.MAX_AD_CONTENT_RATING_MA);
                __builder.addNetworkExtrasBundle(AdMobAdapter.class, __extras);

                String __test = getTestDevice();
                if (__test != null) {
                    __builder.addTestDevice(__test);
                }
                AdRequest __request = __builder.build();

                __ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        // m_ad is set only after loading succeeds, so a pending load leaves showAd
                        // returning false.
                        m_ad = __ad;
                        GoogleRewardedVideoAdChannel.this.onAdLoaded();
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        GoogleRewardedVideoAdChannel.this.onAdOpened();
                    }

                    // Started, left-application and completed events are not forwarded.
                    @Override
                    public void onRewardedVideoStarted() {

                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        // Closing alone does not count as finishing.
                        GoogleRewardedVideoAdChannel.this.onAdClosed();
                    }

                    @Override
                    public void onRewarded(RewardItem p_rewardItem) {
                        // Finishing is reported only when a reward is granted, so a video closed
                        // early yields onAdClosed without onAdFinished.
                        GoogleRewardedVideoAdChannel.this.onAdFinished();
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {

                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int i) {
                        // The error code is dropped and no retry is scheduled here.
                        GoogleRewardedVideoAdChannel.this.onAdFailedToLoad();
                    }

                    @Override
                    public void onRewardedVideoCompleted() {

                    }
                });

                // The ad unit ID is passed on each load, not set on the object as with
                // interstitials.
                __ad.loadAd(m_adId, __request);
            }
            else    {
                Log.i(m_adId, "Source is inaccessible");
                // Retried after 300000 ms, the five-minute AD_PERIOD_TICK.
                scheduleRequestAd(AdManager.AD_PERIOD_TICK);
            }
        }
        catch(Exception p_e)    {
            p_e.printStackTrace();
            // Any exception is printed and retried after the same tick.
            scheduleRequestAd(AdManager.AD_PERIOD_TICK);
        }
    }

    @Override
    protected synchronized boolean showAd() {
        boolean __result = false;

        if(m_ad != null) {
            Log.i(m_adId, "Show AD");
            m_ad.show();
            // Dropping the reference stops the same loaded video from being shown twice; a new
            // load is needed first.
            m_ad = null;
            __result = true;

            // The next load is requested one second after each show.
            scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
        }
        return __result;
    }

    //-------------------------------------------------------------------------
    protected String getTestDevice()    { return null; }

    //-------------------------------------------------------------------------
}
