/*
 * Groups books by cycle for a RecyclerView, with one row per cycle listing its books in first-seen
 * order. Books with an empty cycle name are gathered under a localized placeholder name, so they
 * form a single group. The row layout depends on the cycle display flag at the time a holder is
 * created. sort orders cycles by their natural order, reversed for descending, and sorts each
 * cycle's books by cycle. getCycles exposes the live list.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.cycle.CycleViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.cycle.CycleViewHolderV1;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.Collections;

public class CycleListAdapter extends LibraryAdapter<CycleViewHolder> {

    private ArrayList<CycleViewHolder.Cycle> m_cycles = new ArrayList<>();
    private Typeface m_typeface;

    public CycleListAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);

        m_typeface = StyleManager.getInstance(m_fragment.getContext()).getTypeface(StyleManager.FONT_ID_AUTHOR_TITLE);
    }

    @Override
    public int getItemCount() {
        return m_cycles.size();
    }

    @Override
    public CycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(m_fragment.getContext());
        View v = m_showCycle
                ? inflater.inflate(R.layout.item_cycle_v1_s, parent, false)
                : inflater.inflate(R.layout.item_cycle_v1, parent, false);
        return new CycleViewHolderV1(m_fragment, v, m_typeface, m_listener);
    }

    @Override
    public void onBindViewHolder(CycleViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        bindViewHolder(i, viewHolder);
    }

    @Override
    void bindViewHolder(int index, LibraryViewHolder viewHolder) {
        // Positions past the end of the cycle list are left unbound.
        if (index < m_cycles.size()) {
            ((CycleViewHolder) viewHolder).setContent(m_cycles.get(index));
        }
    }

    @Override
    public void setBooks(BookInfoArray books) {
        m_cycles.clear();
        for (BookInfo book : books) {
            String name = book.cycle;
            // Every book with an empty cycle gets the same placeholder name, so all of them land
            // in one group.
            if (name.isEmpty()) {
                name = m_fragment.getString(R.string.empty_cycle_name);
            }

            CycleViewHolder.Cycle cycle  = new CycleViewHolder.Cycle(name);
            // Example: cycles "X", "" and "X" give an X group with two books and a placeholder
            // group with one. Lookup goes through Cycle equality in indexOf.
            int index       = m_cycles.indexOf(cycle);
            if (index >= 0)
                m_cycles.get(index).bookInfos.add(book);
            else {
                cycle.bookInfos.add(book);
                m_cycles.add(cycle);
            }
        }
        super.setBooks(books);
    }

    public ArrayList<CycleViewHolder.Cycle> getCycles() {
        // Returns the adapter's own list, not a copy, so callers see and can change its groups.
        return m_cycles;
    }

    public void sort(boolean ascending) {
        // Sorting uses the Cycle type's own ordering; reversing afterwards gives descending order.
        Collections.sort(m_cycles);
        if (!ascending) {
            Collections.reverse(m_cycles);
        }
        for (CycleViewHolder.Cycle cycle : m_cycles) {
            cycle.bookInfos.sortByCycle(ascending);
        }
        notifyDataSetChanged();
    }

}
