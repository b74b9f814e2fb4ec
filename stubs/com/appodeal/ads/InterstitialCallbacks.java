/*
 * Stand-in for the Appodeal ads SDK's interstitial callbacks (com.appodeal.ads), not served from a
 * public registry. The stand-in Appodeal never calls it.
 */
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);
    void onInterstitialFailedToLoad();
    void onInterstitialShown();
    void onInterstitialClicked();
    void onInterstitialClosed();
    void onInterstitialExpired();
}
