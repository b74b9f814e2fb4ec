/*
 * Base of application list rows. The constructor puts a click handler on the row view, and
 * setContent records the bound application so that a tap reports it to the listener set through
 * setApplicationListener.
 */
package com.torbetia.alexandrov.library.adapters.holders.application;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.torbetia.alexandrov.library.model.data.Application;

/**
 * Row of the application list, kept in the row view's tag; a tap on the row selects its
 * application.
 */
public abstract class ApplicationViewHolder
{
    public interface IApplicationListener
    {
        void onApplicationSelected(Application application);
    }

    protected View m_view;
    protected Application m_application = null;
    private IApplicationListener m_listener = null;

    public ApplicationViewHolder(@NonNull View view)
    {
        m_view = view;
        m_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A tap before setContent, or without a listener, does nothing.
                if(m_listener != null && m_application != null)
                    m_listener.onApplicationSelected(m_application);
            }
        });
    }

    public void setApplicationListener(IApplicationListener listener)
    {
        m_listener = listener;
    }

    public void setContent(Context context, @NonNull Application application)
    {
        // Overrides must call through here so that a tap reports the newly bound application
        // rather than the previous one.
        m_application = application;
    }
}
