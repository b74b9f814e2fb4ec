/*
 * Holds the channels of one group id in priority order and decides which one shows an ad. Without
 * a period, pollChannels tries the channels in order and stops at the first one that shows. After
 * startPeriodical, a Timer ticks every channel's countdown each AD_PERIOD_TICK and marks the group
 * elapsed. In auto mode it also asks the manager to launch a show. List changes and counter
 * updates lock on AdManager.class, which is shared with the timer thread.
 */
package com.torbetia.alexandrov.ad;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AdGroup {
	private ArrayList<AdChannel> m_channels = new ArrayList<AdChannel>();
	private ArrayList<Integer> m_priorities = new ArrayList<Integer>();
	private Timer m_timer = null;
	private AdManager m_manager;
	int m_id;
	private boolean m_periodElapsed = false;
	private boolean m_auto = false;
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AdGroup) {
			AdGroup other = (AdGroup) o;
			return m_id == other.m_id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the decimal string of the id, so equal ids give equal hashes.
		return Integer.toString(m_id).hashCode();
	}
	
	public int getId() {
		return m_id;
	}
	
	AdGroup(int id, AdManager manager) {
		m_id = id;
		m_manager = manager;
	}
	
	boolean isEmpty() {
		return m_channels.size() == 0;
	}
	
	void addChannel(AdChannel channel, int startTicks, int ticks, int priority) {
		// keep channels sorted by ascending priority, after those with equal priority
		int pos = 0;
		// With priorities [1,3,3,5], adding 3 stops at pos 3, after the existing 3s.
		while (pos < m_priorities.size() && priority >= m_priorities.get(pos)) {
			++pos;
		}
		channel.setPeriodTicks(m_id, startTicks, ticks);
		synchronized (AdManager.class) {
			m_channels.add(pos, channel);
			m_priorities.add(pos, priority);
		}
	}
	
	void removeChannel(AdChannel channel) {
		int index = m_channels.indexOf(channel);
		if (index >= 0) {
			synchronized (AdManager.class) {
				m_channels.remove(index);
				m_priorities.remove(index);
			}
		}
	}
	
	boolean pollChannels() {
		for (AdChannel channel : m_channels) {
			// In periodical mode, only channels whose countdown reached zero are tried.
			if (!isPeriodical() || channel.isPeriodElapsed(m_id)) {
				if (channel.showAd()) {
					if (isPeriodical()) {
						// After a successful show, the countdowns reload repeat values, not start
						// values.
						resetChannelPeriodCounters(false);
						m_periodElapsed = false;
					}
					return true;
				}
			}
		}
		return false;
	}
	
	protected boolean isPeriodical() {
		return m_timer != null;
	}
	
	public void showPeriodical() {
		if (m_periodElapsed) {
			pollChannels();
		}
	}

	public void startPeriodical(boolean auto)
	{
		m_auto = auto;
		// Loads start values; a start value of 0 makes the period elapsed at once.
		resetChannelPeriodCounters(true);
		m_periodElapsed = false; 
		for (AdChannel channel : m_channels) {
			if (channel.isPeriodElapsed(m_id)) {
				m_periodElapsed = true;
			}
		}
		
		if (m_periodElapsed && m_auto) {
			m_manager.launchShowAd();
		}
		
		// A running timer is cancelled before the new one starts.
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timer = new Timer();
		TimerTask tickTask = new TimerTask() {
	        @Override
	        public void run() {
	        	synchronized (AdManager.class) {
					for (AdChannel channel : m_channels) {
						if (channel.tickPeriodCounter(m_id)) {
							m_periodElapsed = true;
						}
					}
	
					// In auto mode the manager is asked again on every tick until a show clears
					// the flag.
					if (m_periodElapsed && m_auto) {
						m_manager.launchShowAd();
					}
				}
            }
        };
        m_timer.schedule(tickTask, AdManager.AD_PERIOD_TICK, AdManager.AD_PERIOD_TICK);
	}
	
	public void stopPeriodical()
	{
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
        m_periodElapsed = false;
        // Countdowns reload repeat values, but with no timer pollChannels no longer checks them.
        resetChannelPeriodCounters(false);
	}
	
	private void resetChannelPeriodCounters(boolean start) {
		synchronized (AdManager.class) {
			for (AdChannel channel : m_channels) {
				channel.resetPeriodCounter(m_id, start);
			}
		}
	}

}
