package com.torbetia.alexandrov.library.fragments.read;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.widget.read.ReadPageView;

/**
 * One page of the book: a ReadPageView with the page's text, page number, clock and battery. The
 * text and the reading settings come from the parent ReadFragment, which is the reader's pager
 * or the preview in the reading settings.
 */
public class PageFragment extends Fragment {

    /**
     * Argument key for the page position; newInstance stores it and onAttach reads it back.
     */
    private static final String ARG_POSITION = "position";

    private int m_position = 0;
    private ReadFragment m_readFragment = null;
    private ReadPageView m_pageView = null;

    public static PageFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A page placed in a layout has no arguments; its parent sets the position.
        Bundle args = getArguments();
        if (args != null) {
            m_position = args.getInt(ARG_POSITION, 0);
        }

        Fragment parent = getParentFragment();
        if (parent instanceof ReadFragment) {
            m_readFragment = (ReadFragment)parent;
            // Registering here lets the parent's showPages and updatePagesInfo reach this page.
            // When the parent is not a ReadFragment, show and updateInfo do nothing and the page
            // stays blank.
            m_readFragment.onPageAttached(this);
        }
    }

    @Override
    public void onDetach() {
        if (m_readFragment != null) {
            // Leave the parent's list before detaching, so that its refresh loops never reach a
            // detached page.
            m_readFragment.onPageDetached(this);
            m_readFragment = null;
        }

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_pageView = new ReadPageView(getContext());
        m_pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // onAttach has already set the parent by now, so the new view gets its text straight away.
        show();

        return m_pageView;
    }

    @Override
    public void onDestroyView() {
        // Once the view is dropped, show and updateInfo do nothing until onCreateView builds a new
        // one.
        m_pageView = null;

        super.onDestroyView();
    }

    /**
     * Sets the page shown and shows it.
     */
    public void setPosition(int position) {
        m_position = position;

        show();
    }

    /**
     * Shows the page's text with the current reading settings; does nothing before the view
     * exists.
     */
    public void show() {
        if (m_pageView == null || m_readFragment == null) {
            return;
        }

        Context context = getContext();
        m_pageView.applySettings(context, ReadFragment.getFontName(), ReadFragment.getFontSize(), ReadFragment.getTextAlignment());

        int theme = ReadFragment.getReadThemeIndex();
        // The theme index must be within the readPageFore array, or this throws.
        m_pageView.setTextColor(getResources().getIntArray(R.array.readPageFore)[theme]);

        CharSequence text = m_readFragment.getPageText(m_position);
        if (text == null) {
            // Past the last page (or before the book is laid out) the page is blank.
            text = "";
        }
        m_pageView.setText(text);

        updateInfo();
    }

    /**
     * Refreshes the page number, clock and battery.
     */
    public void updateInfo() {
        if (m_pageView == null || m_readFragment == null) {
            return;
        }

        m_pageView.setReadPage(m_readFragment.getPageInfo(m_position));
        m_pageView.setTime(m_readFragment.getTimeText());
        m_pageView.setBattery(m_readFragment.getBatteryText(), 0);
    }
}
