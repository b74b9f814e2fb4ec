/*
 * Stand-in for the Appodeal ads SDK's rewarded video callbacks (com.appodeal.ads), not served from
 * a public registry. The stand-in Appodeal never calls it.
 */
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
    void onRewardedVideoLoaded(boolean isPrecache);
    void onRewardedVideoFailedToLoad();
    void onRewardedVideoShown();
    void onRewardedVideoClosed(boolean finished);
    void onRewardedVideoFinished(double amount, String name);
    void onRewardedVideoExpired();
}
