package com.torbetia.alexandrov.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

/**
 * Base of the library's fragments: tells a listening activity when the fragment is ready, so the
 * activity can hand it its data.
 */
public class BaseFragment extends Fragment
{
    public interface IFragmentListener
    {
        /**
         * Called once the fragment's view exists and its activity is created.
         */
        void onFragmentCreated(BaseFragment fragment);
    }

    private IFragmentListener m_fragmentListener = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only an activity that implements the listener is told. Any other host works without it.
        if(context instanceof IFragmentListener)
            m_fragmentListener = (IFragmentListener) context;
    }

    @Override
    public void onDetach()
    {
        // Cleared so a detached fragment stops holding the activity.
        m_fragmentListener = null;

        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Also runs when a recreated activity is created, so the listener may hear from the same
        // fragment more than once.
        if(m_fragmentListener != null)
            m_fragmentListener.onFragmentCreated(this);
    }

    public LibrarySettingsManager getLibrarySettingsManager()
    {
        return LibraryApplication.getInstance().getSettingsManager();
    }
}
