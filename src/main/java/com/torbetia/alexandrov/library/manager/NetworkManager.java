/*
 * Keeps one shared instance that holds a thread-safe list of listeners and a single connectivity
 * receiver. The first startListen registers the receiver. The stopListen that removes the last
 * listener unregisters it. On each connectivity broadcast, the receiver reads the active network's
 * detailed state and passes it to every listener.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network state: a connectivity check, and listeners told of every connectivity change while at
 * least one is registered.
 */
public class NetworkManager
{
    public interface INetworkListener
    {
        void onNetworkStateChanged(NetworkInfo.DetailedState state);
    }

    private static NetworkManager m_instance;

    private final List<INetworkListener> m_listeners = new CopyOnWriteArrayList<>();
    /**
     * The context the receiver was registered on. It is non-null exactly while the receiver is
     * registered, so stopListen unregisters from this same context.
     */
    private Context m_receiverContext = null;

    private final BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NetworkInfo info = getActiveNetworkInfo(context);
            // When no network is active, listeners get DISCONNECTED.
            NetworkInfo.DetailedState state = info != null
                    ? info.getDetailedState() : NetworkInfo.DetailedState.DISCONNECTED;
            // A snapshot: listeners may stop listening from the callback.
            for (INetworkListener listener : m_listeners)
                listener.onNetworkStateChanged(state);
        }
    };

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized NetworkManager getInstance()
    {
        if (m_instance == null)
            m_instance = new NetworkManager();
        return m_instance;
    }

    protected NetworkManager()
    {
    }

    public boolean isNetworkConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public synchronized void startListen(Context context, INetworkListener listener)
    {
        // A null or already registered listener is ignored, so each listener hears each change
        // only once.
        if (listener == null || m_listeners.contains(listener))
            return;

        m_listeners.add(listener);
        if (m_receiverContext == null)
        {
            // The application context is used when there is one, so the registration is not tied
            // to the caller's lifetime.
            m_receiverContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // A system broadcast still reaches a receiver that other apps cannot send to.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                m_receiverContext.registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                m_receiverContext.registerReceiver(m_receiver, filter);
        }
    }

    public synchronized void stopListen(Context context, INetworkListener listener)
    {
        m_listeners.remove(listener);
        // The receiver is unregistered only when the list becomes empty; removing an unknown
        // listener while others remain changes nothing.
        if (m_listeners.isEmpty() && m_receiverContext != null)
        {
            m_receiverContext.unregisterReceiver(m_receiver);
            m_receiverContext = null;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the connectivity service is missing or no network is active.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
