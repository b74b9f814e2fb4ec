/*
 * Loads Google Mobile Ads interstitials one at a time and holds a loaded one until it is shown.
 * Each requestAd initializes the SDK, builds a new InterstitialAd with a mature-audience content
 * rating extra and an optional test device, and adopts it as m_ad only once loading completes.
 * When the manager reports the source inaccessible, or any step throws, the request is retried
 * after AD_PERIOD_TICK, which is five minutes. showAd uses up the held ad and asks for the next
 * one a second later.
 */
package com.torbetia.alexandrov.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.concurrent.TimeUnit;

public class GoogleInterstitialAdChannel extends AdChannel {
    //-------------------------------------------------------------------------
    private InterstitialAd m_ad = null;

    //-------------------------------------------------------------------------
    public GoogleInterstitialAdChannel(String p_adId) {
        super(p_adId);
    }

    //-------------------------------------------------------------------------
    @Override
    protected void requestAd()      {
        // m_manager must already be set, as addChannel does before it schedules the first request.
        Context __context = m_manager.getContext();

        try {
            if(m_manager.isSourceAccessible()) {
                // The SDK is initialized on every request, not once.
                MobileAds.initialize(__context);

                final InterstitialAd __ad = new InterstitialAd(__context);
                __ad.setAdUnitId(m_adId);

                Log.i(m_adId, "Start load AD");

                AdRequest.Builder __builder = new AdRequest.Builder();

                Bundle __extras = new Bundle();
                // The rating cap is sent as AdMob network extras rather than through a request
                // configuration.
                __extras.putString("max_ad_content_rating", RequestConfiguration.MAX_AD_CONTENT_RATING_MA);
                __builder.addNetworkExtrasBundle(AdMobAdapter.class, __extras);

                String __test = getTestDevice();
                if(__test != null)  {
                    // A null result from getTestDevice means no test device is added.
                    __builder.addTestDevice(__test);
                }

                __ad.loadAd(__builder.build());
                __ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The new ad becomes m_ad only here, so showAd returns false while a load
                        // is still pending.
                        m_ad = __ad;
                        GoogleInterstitialAdChannel.this.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // No retry is scheduled in this listener; the failure is only forwarded to
                        // the channel.
                        GoogleInterstitialAdChannel.this.onAdFailedToLoad();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        GoogleInterstitialAdChannel.this.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        GoogleInterstitialAdChannel.this.onAdClosed();
                        // Closing counts as both closed and finished, with closed first.
                        GoogleInterstitialAdChannel.this.onAdFinished();
                    }
                });
            }
            else    {
                Log.i(m_adId, "Source is inaccessible");
                // AD_PERIOD_TICK is 300000 ms, so a source that is unreachable is checked again
                // five minutes later.
                scheduleRequestAd(AdManager.AD_PERIOD_TICK);
            }
        }
        catch(Exception p_e)    {
            p_e.printStackTrace();
            // Any exception from building or loading the request is printed and retried after the
            // same five-minute tick.
            scheduleRequestAd(AdManager.AD_PERIOD_TICK);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected synchronized boolean showAd()    {
        boolean __result = false;

        if(m_ad != null) {
            Log.i(m_adId, "Show AD");
            m_ad.show();
            // Clearing the reference means the same ad is never shown twice; until the next load
            // completes, showAd returns false.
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
