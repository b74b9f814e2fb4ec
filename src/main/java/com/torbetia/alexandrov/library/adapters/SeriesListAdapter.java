/*
 * Groups books by series and shows one row per series. setBooks rebuilds the series list, merging
 * books whose series are equal, then lets the base class rebind live holders and notify. sort
 * orders both the series and the books inside each series. Holders receive the shared typeface,
 * fragment and listener when created, and their series when bound.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.series.SeriesViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.Collections;

public class SeriesListAdapter extends LibraryAdapter<SeriesViewHolder> {
    /**
     * Series stay in order of first appearance in the last setBooks call until sort is called.
     */
    private ArrayList<SeriesViewHolder.Series> m_series = new ArrayList<>();
    private Typeface m_typeface;

    public SeriesListAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);

        // Loaded once and shared by every holder this adapter creates.
        m_typeface = StyleManager.getInstance(m_fragment.getContext()).getTypeface(StyleManager.FONT_ID_AUTHOR_TITLE);
    }

    @Override
    public int getItemCount() {
        return m_series.size();
    }

    @Override
    public SeriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_series, parent, false);
        return new SeriesViewHolder(m_fragment, view, m_typeface, m_listener);
    }

    @Override
    public void onBindViewHolder(SeriesViewHolder holder, int position) {
        // super registers the holder for later enumeration before its content is set.
        super.onBindViewHolder(holder, position);
        bindViewHolder(position, holder);
    }

    @Override
    void bindViewHolder(int position, LibraryViewHolder holder) {
        // Positions can exceed the current series count. In that case the holder is left as it
        // was.
        if (position < m_series.size()) {
            ((SeriesViewHolder)holder).setContent(m_series.get(position));
        }
    }

    @Override
    public void setBooks(BookInfoArray bookInfos) {
        m_series.clear();

        for (BookInfo bookInfo : bookInfos) {
            SeriesViewHolder.Series series = new SeriesViewHolder.Series(bookInfo.series);
            // indexOf uses Series equality, so matching books join one group. For example, books
            // A, B and C with series X, Y and X give two entries, with X holding A and C.
            int index = m_series.indexOf(series);
            if (index >= 0) {
                series = m_series.get(index);
                series.bookInfos.add(bookInfo);
            } else {
                series.bookInfos.add(bookInfo);
                m_series.add(series);
            }
        }

        // Called after the rebuild so the base rebinding and notify see the new series list.
        super.setBooks(bookInfos);
    }

    public void sort(boolean ascending) {
        // Natural Series order gives ascending. Descending is that order reversed.
        Collections.sort(m_series);
        if (!ascending) {
            Collections.reverse(m_series);
        }

        for (SeriesViewHolder.Series entry : m_series) {
            // The books inside each series are sorted by cycle in the same direction.
            entry.bookInfos.sortByCycle(ascending);
        }

        notifyDataSetChanged();
    }
}
