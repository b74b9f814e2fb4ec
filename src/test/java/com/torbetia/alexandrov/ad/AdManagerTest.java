/*
 * Checks which channel AdManager shows from the group on top of its active-group stack, falling
 * back through that group's channels, and that removing a group's last channel drops the group.
 */
package com.torbetia.alexandrov.ad;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /** A channel that always has an ad loaded, counting the ads it shows. */
    static class LoadedChannel extends AdChannel {
        int shown;
        LoadedChannel(String id) { super(id); }
        /**
         * Reports loaded as soon as it is asked, so this channel is ready whenever the manager
         * tries it.
         */
        @Override protected void requestAd() { onAdLoaded(); }
        @Override protected boolean showAd() { ++shown; return true; }
    }

    static class TestAdManager extends AdManager {
        TestAdManager(Context context) { super(context); }
        /**
         * Both checks return true so that only the channels and the active groups affect the
         * results below.
         */
        @Override protected boolean isSourceAccessible() { return true; }
        @Override protected boolean isActive(Context context) { return true; }
    }

    private TestAdManager m_manager;
    private AdChannel m_appodeal;
    private LoadedChannel m_offline;

    @Before
    public void setUp() {
        // The channels and their arrays as AppApplication.initAd adds them.
        m_manager = new TestAdManager(RuntimeEnvironment.getApplication());
        m_appodeal = new AppodealRewardedVideoAdChannel("key");
        m_offline = new LoadedChannel("offline");
        // The assertions rely on the first channel being in groups 1 and 2, the offline one only
        // in group 2, and the first never showing an ad.
        m_manager.addChannel(m_appodeal, new int[]{0, 0}, new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE}, new int[]{0, 0}, new int[]{1, 2});
        m_manager.addChannel(m_offline, new int[]{6}, new int[]{6}, new int[]{Integer.MAX_VALUE}, new int[]{2});
    }

    @Test
    public void showNowFallsBackThroughThePriorityOrderOfTheActiveGroup() {
        assertFalse("no active group", m_manager.showNow());
        m_manager.pushActiveGroup(1);
        assertFalse("the Appodeal stand-in never fills", m_manager.showNow());
        m_manager.pushActiveGroup(2);
        // In group 2 the first channel does not show, so the offline channel shows its ad and
        // counts it.
        assertTrue(m_manager.showNow());
        assertEquals(1, m_offline.shown);
        m_manager.popActiveGroup(1);
        assertTrue("popping another group leaves group 2 on top", m_manager.showNow());
        m_manager.popActiveGroup(2);
        assertFalse(m_manager.showNow());

        // Group 1 held only the removed channel, so pushing it again leaves nothing to show.
        m_manager.removeChannel(m_appodeal);
        m_manager.pushActiveGroup(1);
        assertFalse("group 1 was dropped with its last channel", m_manager.showNow());
    }
}
