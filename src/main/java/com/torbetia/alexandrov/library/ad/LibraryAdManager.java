/*
 * Wraps the base ad manager as a lazily built, process-wide instance and adds crash-report logging
 * around the stack of active ad groups. Pushing the group that is already on top, or popping a
 * group that is not on top, writes a note through AcraReporter. The base class then does the push
 * or pop as usual. Ads stay active only while the "promoted" setting is not true, and they are
 * fetched only while the network is connected.
 */
package com.torbetia.alexandrov.library.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.ad.AdGroup;
import com.torbetia.alexandrov.ad.AdManager;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.analytics.acra.AcraReporter;
import com.torbetia.alexandrov.library.manager.NetworkManager;

public class LibraryAdManager extends AdManager {

    private static LibraryAdManager m_instance = null;

    /**
     * Only the first call's context reaches the constructor; later calls return the same instance
     * whatever context they pass.
     */
    public static LibraryAdManager getInstance(Context context) {
        if (m_instance == null) {
            synchronized (LibraryAdManager.class) {
                if (m_instance == null) {
                    m_instance = new LibraryAdManager(context);
                }
            }
        }
        return m_instance;
    }

    private LibraryAdManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void pushActiveGroup(int id) {
        AdGroup activeGroup = getActiveGroup();
        // A repeated push is only logged; it is still passed on to the base class below.
        if (activeGroup != null && activeGroup.getId() == id) {
            AcraReporter.logData(AcraReporter.ACRA_LOG_DATA_KEY_AD_GROUP_PUSH_REPEAT,
                Integer.toString(id)
            );
        }
        super.pushActiveGroup(id);
    }

    @Override
    public void popActiveGroup(int id) {
        AdGroup activeGroup = getActiveGroup();
        // A null active group counts as a mismatch and is logged as "null" next to the requested
        // id.
        if (activeGroup == null || activeGroup.getId() != id) {
            AcraReporter.logData(AcraReporter.ACRA_LOG_DATA_KEY_AD_GROUP_POP_ORDER,
                "current: " + (activeGroup != null ? Integer.toString(activeGroup.getId()) : "null") + "  requested: " + Integer.toString(id)
            );
        }
        super.popActiveGroup(id);
    }

    @Override
    protected boolean isActive(Context context) {
        // Ads stay active unless the setting reads true, with false as the fallback.
        return !LibraryApplication.getInstance().getSettingsManager().get("promoted", false);
    }

    @Override
    protected boolean isSourceAccessible() {
        return NetworkManager.getInstance().isNetworkConnected(m_context);
    }

}
