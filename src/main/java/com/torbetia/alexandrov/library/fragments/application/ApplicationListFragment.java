/*
 * Shows the applications in a ListView through ApplicationListAdapter and passes taps on to the
 * host activity. The array given to setApplications is kept in m_applications, so it can arrive
 * before the view exists and is applied again each time onCreateView builds a new adapter. The
 * listener is taken from the context in onAttach and cleared in onDetach. The adapter and the
 * empty label are used only between onCreateView and onDestroyView.
 */
package com.torbetia.alexandrov.library.fragments.application;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.ApplicationListAdapter;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;

/**
 * List of the served applications. The activity hands the list in with setApplications (after
 * onFragmentCreated) and hears the selections when it implements IApplicationListListener.
 */
public class ApplicationListFragment extends BaseFragment
{
    public interface IApplicationListListener
    {
        void onApplicationSelected(Application application);
    }

    private IApplicationListListener m_listener = null;
    private ApplicationListAdapter m_adapter = null;
    private ApplicationArray m_applications = null;
    private TextView tvEmpty;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A context that does not implement the interface leaves m_listener null, and taps are
        // then dropped.
        if(context instanceof IApplicationListListener)
            m_listener = (IApplicationListListener) context;
    }

    @Override
    public void onDetach()
    {
        m_listener = null;

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_application_list, container, false);

        tvEmpty = (TextView) view.findViewById(R.id.tv_applications_empty);
        tvEmpty.setTypeface(StyleManager.getInstance(inflater.getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD));

        // The adapter forwards to m_listener at the time of the tap.
        m_adapter = new ApplicationListAdapter(inflater.getContext(), new IApplicationListListener()
        {
            @Override
            public void onApplicationSelected(Application application)
            {
                // The check covers a host that is not a listener and any tap after onDetach has
                // cleared the field.
                if(m_listener != null)
                    m_listener.onApplicationSelected(application);
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.lv_applications);
        listView.setAdapter(m_adapter);

        // A list stored while no view existed is pushed into the new adapter and empty label here.
        if(m_applications != null)
            setApplications(m_applications);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // With the adapter gone, setApplications only stores its array and refreshApplication does
        // nothing until a new view is created.
        m_adapter = null;

        super.onDestroyView();
    }

    public void setApplications(ApplicationArray applications)
    {
        // Null becomes an empty array, so after this call m_applications is never null and, with a
        // view, the empty label shows.
        m_applications = applications != null ? applications : new ApplicationArray();
        // tvEmpty belongs to the same view as the adapter, so both are touched only when the
        // adapter exists.
        if(m_adapter != null)
        {
            m_adapter.setApplications(m_applications);
            tvEmpty.setVisibility(m_applications.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshApplication(Application application)
    {
        // Without a view the call does nothing.
        if(m_adapter != null)
            m_adapter.refreshApplication(application);
    }
}
