/*
 * Rewarded video ad channel for a given ad id; getTestDevice passes the parent's test device
 * through unchanged.
 */
package com.torbetia.alexandrov.library.ad;

import com.torbetia.alexandrov.ad.GoogleRewardedVideoAdChannel;

public class GoogleRewardedAdChannel extends GoogleRewardedVideoAdChannel {
    public GoogleRewardedAdChannel(String adId) {
        super(adId);
    }

    @Override
    protected String getTestDevice() {
        return super.getTestDevice();
    }

}
