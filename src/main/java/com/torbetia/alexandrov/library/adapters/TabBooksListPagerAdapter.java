/*
 * Drives a tab pager whose tab count is fixed at construction and whose tab types can be swapped
 * later. getItem creates a ListFragment of the type held in that position's slot. Instantiated
 * fragments are cached by position for callers, and destroyItem also removes the fragment from the
 * manager and the cache. Because getItemPosition always answers POSITION_NONE, a data change
 * rebuilds every page, which is how a new type set takes effect.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;

import java.util.HashMap;
import java.util.Map;

public class TabBooksListPagerAdapter extends FragmentPagerAdapter {
    private ListFragment.FragmentType[] m_types;
    private FragmentManager m_fragmentManager;
    private Map<Integer, ListFragment> m_map = new HashMap<>();

    public TabBooksListPagerAdapter(FragmentManager fm, int tabs) {
        super(fm);
        m_fragmentManager = fm;
        // All slots start null. getItem passes a slot's type to createFragment as it is.
        m_types = new ListFragment.FragmentType[tabs];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ListFragment fragment = (ListFragment) super.instantiateItem(container, position);
        // The cache is updated on every instantiation, including when the superclass returns an
        // existing fragment.
        m_map.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return m_types.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and recreate every page on notifyDataSetChanged.
        return FragmentPagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return ListFragment.createFragment(m_types[position], position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The fragment is removed outright, not just detached, so a later instantiateItem builds a
        // fresh fragment of the current type. A NullPointerException here is caught and printed,
        // and the cache entry is dropped anyway.
        try {
            m_fragmentManager.beginTransaction().remove(getFragment(position)).commitNow();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        m_map.remove(position);
    }

    public ListFragment getFragment(int position) {
        return m_map.get(position);
    }

    public int getFragmentPosition(ListFragment.FragmentType type) {
        for (int i = 0; i < m_types.length; ++i) {
            if (type == m_types[i]) {
                return i;
            }
        }

        // Returns -1 when no slot holds that type.
        return -1;
    }

    public int getFragmentPosition(ListFragment fragment) {
        for (Integer index : m_map.keySet()) {
            if (m_map.get(index) == fragment) {
                return index;
            }
        }
        return -1;
    }

    public void setFragmentTypes(ListFragment.FragmentType[] types) {
        boolean refresh = false;
        // Only the overlap of the two arrays is compared, so the tab count never changes and extra
        // entries in types are ignored. The pager is notified only when some slot actually
        // changed.
        for (int i = 0; i < m_types.length && i < types.length; ++i) {
            if (m_types[i] != types[i]) {
                m_types[i] = types[i];
                refresh = true;
            }
        }

        if (refresh) {
            notifyDataSetChanged();
        }
    }
}
