/*
 * Runs ad display for a set of channels grouped by integer ID, where the group on top of a stack
 * decides which channels are polled when an ad should show. Channels are added with parallel
 * arrays of start tick, period, priority and group ID; groups are created on first use and dropped
 * when their last channel is removed. An ad shows either at once through showNow, or later:
 * launchShowAd and showOnReadiness set a pending flag and post m_showAd on the handler, which
 * polls only while both m_on and m_show are set, and onAdLoaded and resume post it again. Channel
 * events come back through onAdOpened, onAdClosed and onAdFinished, which track the opened state
 * and notify weakly held listeners. addChannel, the show and periodic starts and resume return at
 * once when the subclass's isActive is false.
 */
package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public abstract class AdManager {
    /**
     * Event callbacks fired by the manager; each receives the string the channel passed in as its
     * source.
     */
    public interface IAdListener   {
        void onAdOpened(String p_adId);
        void onAdClosed(String p_adId);
        void onAdFinished(String p_adId);
    }

    //-------------------------------------------------------------------------
    final static long AD_PERIOD_TICK = TimeUnit.MINUTES.toMillis(5);
    /**
     * Application context only, filled in by the constructor.
     */
    protected Context m_context = null;
    /**
     * Set through setActivity and passed on to every channel; it may be null.
     */
    protected Activity m_activity = null;
    /**
     * Held weakly so a listener that is never unregistered can still be collected; dead entries
     * are purged by checkAliveListeners before each pass.
     */
    private List<WeakReference<IAdListener>> m_listeners = new ArrayList<>();
    /**
     * Set by onAdOpened and cleared by onAdClosed; onAdFinished leaves it unchanged.
     */
    private boolean m_adOpened = false;
    /**
     * Set by resume and showOnReadiness, cleared by pause; while false, m_showAd does nothing.
     */
    private boolean m_on = false;
    /**
     * A pending show request: set by launchShowAd and cleared only when pollChannels on the active
     * group returns true.
     */
    private boolean m_show = false;
    private Handler m_handler = null;
    /**
     * Unique by ID, because addChannel looks a group up before creating one.
     */
    private ArrayList<AdGroup> m_groups = new ArrayList<>();
    private ArrayList<AdChannel> m_channels = new ArrayList<>();
    /**
     * The same group can be pushed more than once, and only the top entry is used.
     */
    private Stack<AdGroup> m_activeGroupStack = new Stack<>();

    //-------------------------------------------------------------------------
    protected AdManager(@NonNull Context p_context)   {
        // Keeps the application context so the manager never holds the caller's Activity through
        // it; the Activity arrives separately through setActivity.
        m_context = p_context.getApplicationContext();
        // A no-argument Handler binds to the calling thread's Looper, so the manager must be built
        // on a looper thread, and all posted work runs there.
        m_handler = new Handler();
    }

    //-------------------------------------------------------------------------
    public Context getContext()   { return m_context; }

    //-------------------------------------------------------------------------
    public void addChannel(AdChannel p_channel, int[] p_startTicks, int[] p_periodTicks, int[] p_priorities, int[] p_groupIDs)    {
        // When inactive, the channel is neither attached nor scheduled, and setManager is not
        // called on it.
        if(!isActive(m_context))
            return;

        // A channel that is already registered is ignored entirely, including its new group
        // arrays.
        boolean __new = m_channels.indexOf(p_channel) < 0;

        if(__new)   {
            // The manager is attached before anything else, so a channel's setManager override can
            // already read getActivity and getContext.
            p_channel.setManager(this);
            m_channels.add(p_channel);

            // The arrays run in parallel and p_groupIDs sets the count, so the other arrays must
            // be at least as long. Example: IDs {1,2}, starts {0,2}, periods {3,6}, priorities
            // {10,5} add the channel to group 1 with (0,3,10) and to group 2 with (2,6,5).
            for(int i = 0; i < p_groupIDs.length; ++i)    {
                int __groupID = p_groupIDs[i];

                AdGroup __group = getGroupById(__groupID);
                if(__group == null) {
                    __group = new AdGroup(__groupID, this);
                    m_groups.add(__group);
                }
                __group.addChannel(p_channel, p_startTicks[i], p_periodTicks[i], p_priorities[i]);
            }

            // The channel's first load request is posted one second after registration.
            p_channel.scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
        }
    }

    //-------------------------------------------------------------------------
    public void removeChannel(AdChannel p_channel)   {
        int __index = m_channels.indexOf(p_channel);

        if(__index >= 0)    {
            // The channel is detached before the groups are updated, so a channel's setManager
            // override receives null here.
            m_channels.remove(p_channel);
            p_channel.setManager(null);

            for(int i = 0; i < m_groups.size(); ++i)    {
                AdGroup __group = m_groups.get(i);
                __group.removeChannel(p_channel);

                if(__group.isEmpty())   {
                    // Stepping i back after a removal keeps the loop from skipping the group that
                    // moves into slot i.
                    m_groups.remove(i--);
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    public void pushActiveGroup(int p_groupID)   {
        // An unknown ID is ignored, so a group exists only after some addChannel has named it.
        AdGroup __group = getGroupById(p_groupID);
        if(__group != null) {
            m_activeGroupStack.push(__group);
        }
    }

    //-------------------------------------------------------------------------
    public void popActiveGroup(int p_groupID)   {
        AdGroup __currActiveGroup = getActiveGroup();

        if (__currActiveGroup != null) {
            // A pop happens only when the top group has this ID, so pops must mirror pushes in
            // reverse order; any other ID leaves the stack unchanged.
            if(__currActiveGroup.m_id == p_groupID) {
                m_activeGroupStack.pop();
            }
        }
    }

    //-------------------------------------------------------------------------
    public void clear()    {
        // Only the three lists are emptied. Listeners, pending handler posts and each channel's
        // manager reference stay as they are.
        m_activeGroupStack.clear();
        m_groups.clear();
        m_channels.clear();
    }

    //-------------------------------------------------------------------------
    public boolean showNow()   {
        if(!isActive(m_context))
            return false;

        AdGroup __currActiveGroup = getActiveGroup();

        // Returns false when no group is active; m_on and m_show are not touched.
        return __currActiveGroup != null && __currActiveGroup.pollChannels();
    }

    //-------------------------------------------------------------------------
    public void showOnReadiness()   {
        if(!isActive(m_context))
            return;

        // Sets m_on itself, so this also works after a pause.
        m_on = true;
        launchShowAd();
    }

    //-------------------------------------------------------------------------
    public void showPeriodical()  {
        if(!isActive(m_context))
            return;

        AdGroup __currActiveGroup = getActiveGroup();

        if(__currActiveGroup != null)    {
            // Only the group on top of the stack is affected; groups below it keep their state.
            __currActiveGroup.showPeriodical();
        }
    }

    //-------------------------------------------------------------------------
    public void startPeriodical(boolean p_schedule)  {
        if(!isActive(m_context))
            return;

        AdGroup __currActiveGroup = getActiveGroup();

        if(__currActiveGroup != null)    {
            __currActiveGroup.startPeriodical(p_schedule);
        }
    }

    //-------------------------------------------------------------------------
    public void stopPeriodical()  {
        // Not gated by isActive, so periodic work can always be stopped.
        AdGroup __currActiveGroup = getActiveGroup();

        if(__currActiveGroup != null)    {
            __currActiveGroup.stopPeriodical();
        }
        if(m_handler != null) {
            // A null token removes every callback and message on this handler, including a pending
            // m_showAd and anything posted through postDelayed.
            m_handler.removeCallbacksAndMessages(null);
        }
    }

    //-------------------------------------------------------------------------
    public void resume()   {
        if(!isActive(m_context))
            return;

        m_on = true;
        // m_show is not set here, so the posted run shows an ad only if an earlier request is
        // still pending.
        scheduleShowAd(TimeUnit.SECONDS.toMillis(1));
    }

    //-------------------------------------------------------------------------
    public void pause()  {
        // A queued m_showAd still runs but does nothing, and m_show is kept so that resume can
        // carry the request on.
        m_on = false;
    }

    //-------------------------------------------------------------------------
    public boolean isAdOpened()     { return m_adOpened; }

    //-------------------------------------------------------------------------
    public void setActivity(Activity p_activity)    {
        m_activity = p_activity;

        // Each channel is told about the change, including when the new activity is null.
        for(AdChannel __channel : m_channels)   {
            __channel.onActivityChanged(m_activity);
        }
    }

    //-------------------------------------------------------------------------
    public Activity getActivity()  { return m_activity; }

    //-------------------------------------------------------------------------
    protected boolean postDelayed(final Runnable p_runnable, long p_delay)   {
        // Lets channels post delayed work on this handler, so that stopPeriodical also cancels it;
        // Handler.postDelayed returns false when the looper is exiting.
        return m_handler.postDelayed(p_runnable, p_delay);
    }

    //-------------------------------------------------------------------------
    protected void onAdLoaded(AdChannel p_ad)   {
        // Each loaded ad posts m_showAd one second later, which shows it only if m_on and m_show
        // are both set; the channel argument is not used.
        scheduleShowAd(TimeUnit.SECONDS.toMillis(1));
    }

    //-------------------------------------------------------------------------
    protected void onAdOpened(String p_source)    {
        // The flag is set before listeners run, so isAdOpened already returns true inside their
        // callbacks.
        m_adOpened = true;

        // Purging first removes entries whose listener has been collected; the null check below
        // still covers one that is collected during the loop.
        checkAliveListeners();

        for (WeakReference<IAdListener> __listener : m_listeners) {
            IAdListener __l = __listener.get();
            if(__l != null) {
                __l.onAdOpened(p_source);
            }
        }
    }

    //-------------------------------------------------------------------------
    protected void onAdClosed(String p_source)    {
        // The flag is cleared before notifying, so listeners see isAdOpened return false.
        m_adOpened = false;

        checkAliveListeners();

        for (WeakReference<IAdListener> __listener : m_listeners) {
            IAdListener __l = __listener.get();
            if(__l != null) {
                __l.onAdClosed(p_source);
            }
        }
    }

    //-------------------------------------------------------------------------
    protected void onAdFinished(String p_source)    {
        // Finishing does not change the opened state; only onAdClosed clears it.
        checkAliveListeners();

        for (WeakReference<IAdListener> __listener : m_listeners) {
            IAdListener __l = __listener.get();
            if(__l != null) {
                __l.onAdFinished(p_source);
            }
        }
    }

    //-------------------------------------------------------------------------
    void launchShowAd()   {
        // Package-private, and unlike showOnReadiness it leaves m_on alone, so nothing shows while
        // paused.
        m_show = true;
        scheduleShowAd(TimeUnit.SECONDS.toMillis(1));
    }

    //-------------------------------------------------------------------------
    private void scheduleShowAd(long p_timeout)    {
        // Posting the same Runnable again queues another run rather than replacing the first;
        // extra runs after a success do nothing because m_show is then false.
        m_handler.postDelayed(m_showAd, p_timeout);
    }

    //-------------------------------------------------------------------------
    // Keeps trying to show an ad from the active group until one is shown.
    private final Runnable m_showAd = new Runnable() {
        @Override
        public void run() {
            if (m_on && m_show) {
                AdGroup __currActiveGroup = getActiveGroup();

                if (__currActiveGroup != null) {
                    // With no active group, m_show stays true and the request waits for the next
                    // post, such as the one from onAdLoaded or resume.
                    m_show = !__currActiveGroup.pollChannels();
                }
            }
        }
    };

    //-------------------------------------------------------------------------
    private AdGroup getGroupById(int p_id)  {
        // Linear search that returns the first group with a matching ID, or null.
        for(AdGroup __group : m_groups) {
            if(__group.m_id == p_id)  {
                return __group;
            }
        }
        return null;
    }

    //-------------------------------------------------------------------------
    protected AdGroup getActiveGroup()  {
        // Peek is only called on a non-empty stack; otherwise null means no group is active.
        return !m_activeGroupStack.empty()?m_activeGroupStack.peek():null;
    }

    //-------------------------------------------------------------------------
    public void registerAdListener(IAdListener p_listener)   {
        // Registration is idempotent by identity: a listener already held is not added again.
        checkAliveListeners();

        for (WeakReference<IAdListener> __listener : m_listeners) {
            if(__listener.get() == p_listener) {
                return;
            }
        }
        m_listeners.add(new WeakReference<>(p_listener));
    }

    //-------------------------------------------------------------------------
    public void unregisterAdListener(IAdListener p_listener)   {
        checkAliveListeners();

        for (WeakReference<IAdListener> __listener : m_listeners) {
            if(__listener.get() == p_listener) {
                m_listeners.remove(__listener);
                // Breaking right after the removal matters, because continuing the for-each loop
                // over a changed ArrayList would throw ConcurrentModificationException.
                break;
            }
        }
    }

    //-------------------------------------------------------------------------
    private void checkAliveListeners()   {
        for(int i = 0; i < m_listeners.size(); ++i)  {
            WeakReference<IAdListener> __listener = m_listeners.get(i);

            if(__listener.get() == null) {
                // Decrementing i rechecks the slot that now holds the next entry. Example: [a,
                // dead, dead, b] becomes [a, b] with both dead entries removed.
                m_listeners.remove(i--);
            }
        }
    }

    //-------------------------------------------------------------------------
    protected abstract boolean isSourceAccessible();
    /**
     * Within this class the argument is always m_context; isSourceAccessible is queried by the
     * Google channels before each load.
     */
    protected abstract boolean isActive(Context p_context);

    //-------------------------------------------------------------------------
}
