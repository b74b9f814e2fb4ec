/*
 * Base for one ad source that keeps a separate tick countdown for each group id it belongs to.
 * Groups set start and repeat values, reset the countdown and tick it down; the period counts as
 * elapsed at zero. Subclasses implement requestAd and showAd and call the onAd callbacks. Once
 * setManager has run, these report to the AdManager or schedule a new request on the manager.
 */
package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.concurrent.TimeUnit;

public abstract class AdChannel
{
	/**
	 * Countdown value loaded when a group starts its period, keyed by group id.
	 */
	private SparseIntArray m_startPeriodTicks = new SparseIntArray();
	/**
	 * Countdown value reloaded after an ad is shown or the period stops.
	 */
	private SparseIntArray m_periodTicks = new SparseIntArray();
	/**
	 * Live countdown per group id, present only after resetPeriodCounter.
	 */
	private SparseIntArray m_periodCounters = new SparseIntArray();
	protected String m_adId;
	protected AdManager m_manager = null;

	@Override
	public boolean equals(Object o) {
		if (o instanceof AdChannel) {
			AdChannel other = (AdChannel) o;
			// Channels with the same ad id are equal, which lets AdGroup find and remove them by
			// indexOf.
			return m_adId.equals(other.m_adId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return m_adId.hashCode();
	}
	
	protected AdChannel(String adId) {
		m_adId = adId;
	}
	
	void setPeriodTicks(int id, int startTicks, int ticks) {
		m_startPeriodTicks.put(id, startTicks);
		m_periodTicks.put(id, ticks);
	}
	
	void resetPeriodCounter(int id, boolean start) {
		// Ids never passed to setPeriodTicks get no counter, so isPeriodElapsed stays false for
		// them.
		if (m_periodTicks.indexOfKey(id) >= 0) {
			SparseIntArray arr = start ? m_startPeriodTicks : m_periodTicks;
			m_periodCounters.put(id, arr.get(id));
		}
	}
	
	boolean tickPeriodCounter(int id) {
		if (m_periodCounters.indexOfKey(id) >= 0) {
			int counter = m_periodCounters.get(id);
			--counter;
			// The countdown stops at zero: 2 becomes 1, then 0, then stays 0, so the period stays
			// elapsed until the next reset.
			if (counter >= 0) {
				m_periodCounters.put(id, counter);
			}
		}
		return isPeriodElapsed(id);
	}
	
	boolean isPeriodElapsed(int id) {
		// A missing counter maps to -1, so only an explicit zero counts as elapsed.
		return (m_periodCounters.indexOfKey(id) >= 0 ? m_periodCounters.get(id) : -1) == 0;
	}

	protected void setManager(AdManager manager) {
		m_manager = manager;
	}
	
	protected abstract void requestAd();
	protected abstract boolean showAd();
	protected void onActivityChanged(Activity currentActivity) {
		
	}
	
	private final Runnable m_requestAd = new Runnable() {
		public void run() {
			requestAd();
		}
	};
	
	protected void scheduleRequestAd(long delayMillis) {
		// Needs setManager first; the same Runnable instance is posted each time.
		m_manager.postDelayed(m_requestAd, delayMillis);
	}
	
	protected void onAdLoaded()
	{
		if (m_manager != null) {
			Log.i(m_adId, "AD loaded");
			m_manager.onAdLoaded(this);
		}
		else {
			Log.e(m_adId, "AD loaded before initialized");
		}
    }

	protected void onAdFailedToLoad()
	{
		if (m_manager != null) {
			Log.i(m_adId, "AD failed to load");
			// A failed load is retried after five minutes.
			scheduleRequestAd(TimeUnit.MINUTES.toMillis(5));
		}
		else {
			Log.e(m_adId, "AD failed to load before initialized");
		}
    }

	protected void onAdOpened()
	{
		if (m_manager != null) {
			Log.i(m_adId, "AD opened");
			m_manager.onAdOpened(m_adId);
		}
		else {
			Log.e(m_adId, "AD opened before initialized");
		}
    }

	protected void onAdClosed()
	{
		if (m_manager != null) {
			Log.i(m_adId, "AD closed");
			m_manager.onAdClosed(m_adId);
		}
		else {
			Log.e(m_adId, "AD closed before initialized");
		}
    }

	protected void onAdFinished() {
		if (m_manager != null) {
			Log.i(m_adId, "AD finished");
			m_manager.onAdFinished(m_adId);
		}
		else {
			Log.e(m_adId, "AD finished before initialized");
		}
	}

	protected void onAdExpired()
	{
		if (m_manager != null) {
			Log.i(m_adId, "AD expired");
			// An expired ad is requested again after five seconds.
			scheduleRequestAd(TimeUnit.SECONDS.toMillis(5));
		}
		else {
			Log.e(m_adId, "AD expired before initialized");
		}
	}

}
