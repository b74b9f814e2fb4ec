/*
 * Serves ads from a locally read list, rotating through it in order and showing each ad in its own
 * activity. A DownloadAds event on the event bus starts a read task. The task's result arrives in
 * onAdArrayRead, which replaces the list and requests an ad at once. requestAd marks the cursor
 * position as the ad to show and advances the cursor. showAd launches that ad, then schedules the
 * next request one second later. The static instance, set by the latest constructor call, lets the
 * ad activity report opening and closing back to the channel.
 */
package com.torbetia.alexandrov.library.ad;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.library.activities.OfflineAdActivity;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.tasks.read.AdArrayReadTask;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;

public class OfflineAdChannel extends AdChannel implements AdArrayReadTask.IAdArrayReadListener {

    private static OfflineAdChannel m_instance = null;

    private ArrayList<Ad> m_ads = null;

    private int m_index = 0;
    /**
     * Index of the ad waiting to be shown, or -1 when none is pending.
     */
    private int m_indexShow = -1;

    private AdArrayReadTask m_adArrayReadTask = null;

    public OfflineAdChannel() {
        super("offline");

        m_instance = this;

        // Listen for events from another (system) modules
        EventBus.observeOn(subscriber);
    }

    @Override
    protected void requestAd() {
        if (m_ads != null && m_ads.size() > 0) {
            // Example: with 3 ads and a cursor of 2, ad 2 becomes pending and the cursor wraps to
            // 0.
            m_indexShow = m_index;
            m_index++;
            m_index = m_index % m_ads.size();
            onAdLoaded();
        } else {
            // A null or empty list reports a failed load.
            onAdFailedToLoad();
        }
    }

    @Override
    protected synchronized boolean showAd() {
        boolean result = false;

        // The pending index is reset after a show, so each ad is shown only once per request.
        if (m_indexShow >= 0) {
            Activity activity = m_manager.getActivity();
            // Without a current activity the pending ad is kept and false is returned.
            if (activity != null) {

                Log.i(m_adId, "Show AD");

                Intent intent = OfflineAdActivity.getStartIntent(activity, m_ads.get(m_indexShow));
                activity.startActivity(intent);

                m_indexShow = -1;
                result = true;

                // Loads the next ad one second after launching this one.
                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
            }
        }

        return result;
    }

    @Override
    public void onAdArrayRead(ArrayList<Ad> values) {
        m_adArrayReadTask = null;
        // Called by the read task; the pending ad belonged to the old list, so it is dropped. A null
        // list keeps the old cursor and requests nothing.
        m_ads = values;
        m_indexShow = -1;

        if (m_ads != null) {
            // Keeps the cursor inside the new list: a cursor of 5 with 3 new ads becomes 2. An
            // empty list sets it to -1, so requestAd fails, and the next non-empty list resets it
            // to 0.
            if (m_index < 0) {
                m_index = 0;
            }

            if (m_index >= m_ads.size()) {
                m_index = m_ads.size() - 1;
            }

            requestAd();
        }
    }

    /**
     * Called from the ad activity; does nothing before any channel has been built.
     */
    public static void onAdActivityCreate(OfflineAdActivity activity) {
        if (m_instance != null) {
            m_instance.onAdOpened();
        }
    }

    public static void onAdActivityDestroy(OfflineAdActivity activity) {
        if (m_instance != null) {
            m_instance.onAdClosed();
        }
    }

    protected Subscriber<Event> subscriber = new Subscriber<Event>() {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(com.torbetia.alexandrov.library.events.Event event) {
            switch (event.getTaskType()) {
                case DownloadAds: {
                    // Each DownloadAds event starts a new read; the field is cleared when the
                    // result arrives.
                    m_adArrayReadTask = new AdArrayReadTask(OfflineAdChannel.this);
                    m_adArrayReadTask.execute();
                    break;
                }
            }
        }
    };
}
