/*
 * Turns a book into view pager pages, with one PageFragment per position. refresh swaps the book
 * and notifies, and its flag decides through getItemPosition whether existing pages are rebuilt or
 * kept.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torbetia.alexandrov.library.fragments.read.PageFragment;
import com.torbetia.alexandrov.library.model.Book;

public class ReadPagesAdapter extends FragmentStatePagerAdapter {
    private Book m_book;
    private boolean m_refreshPages = true;

    public ReadPagesAdapter(FragmentManager fm, Book book) {
        super(fm);
        m_book = book;
    }

    @Override
    public int getCount() {
        // One more than the page count. For example, a 10-page book gives positions 0 to 10.
        return m_book.getPagesCount() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(position);
    }

    @Override
    public int getItemPosition(Object object) {
        if (m_refreshPages) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    public void refresh(Book book, boolean refreshPages) {
        m_book = book;
        m_refreshPages = refreshPages;
        notifyDataSetChanged();
    }
}
