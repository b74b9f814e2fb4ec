/*
 * Interstitial ad channel for a given ad id; getTestDevice passes the parent's test device through
 * unchanged.
 */
package com.torbetia.alexandrov.library.ad;

import com.torbetia.alexandrov.ad.GoogleInterstitialAdChannel;

public class GoogleAdChannel extends GoogleInterstitialAdChannel {
    public GoogleAdChannel(String adId) {
        super(adId);
    }

    @Override
    protected String getTestDevice() {
        return super.getTestDevice();
    }

}
