/*
 * Interstitial ad channel for a given ad id; its isTesting override returns the parent's value
 * unchanged.
 */
package com.torbetia.alexandrov.library.ad;

import com.torbetia.alexandrov.ad.AppodealInterstitialAdChannel;

public class AppodealAdChannel extends AppodealInterstitialAdChannel {

    public AppodealAdChannel(String adId) {
        super(adId);
    }

    @Override
    protected boolean isTesting() {
        return super.isTesting();
    }

}
