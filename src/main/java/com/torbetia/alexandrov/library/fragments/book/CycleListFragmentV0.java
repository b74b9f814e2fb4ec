package com.torbetia.alexandrov.library.fragments.book;

import android.support.annotation.Nullable;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.CycleListAdapter;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.adapters.SeriesListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * The books grouped by cycle, or for FragmentType.Series grouped by series (each series then
 * shows its cycles or its books); groups by name, the books of a group by number in the cycle.
 */
public class CycleListFragmentV0 extends ListFragment {

    private CycleListAdapter m_cycleAdapter = null;
    private SeriesListAdapter m_seriesAdapter = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_cycles;
    }

    @Override
    protected int getRecyclerViewResId() {
        return R.id.rv_cycles;
    }

    @Override
    protected LibraryAdapter createAdapter(IBookListListener listener) {
        // The type from the arguments picks the adapter. The other field is nulled so sort always
        // uses the adapter made last, even after the view is recreated.
        if (getType() == FragmentType.Series) {
            m_cycleAdapter = null;
            m_seriesAdapter = new SeriesListAdapter(this, listener);
            return m_seriesAdapter;
        }
        m_seriesAdapter = null;
        m_cycleAdapter = new CycleListAdapter(this, listener);
        return m_cycleAdapter;
    }

    @Override
    protected void sort(SortType sortType, boolean ascending) {
        // Only the direction is used; groups are always ordered by name, whatever the sort type.
        if (m_seriesAdapter != null) {
            m_seriesAdapter.sort(ascending);
        } else if (m_cycleAdapter != null) {
            m_cycleAdapter.sort(ascending);
        }
    }

    /**
     * A book of a cycle shows its number in the cycle.
     */
    @Override
    public BookViewFlags fillViewFlags(@Nullable BookInfo bookInfo, BookViewFlags bookViewFlags) {
        // The base flags come first, and the cycle number is added on top of them.
        BookViewFlags flags = super.fillViewFlags(bookInfo, bookViewFlags);
        // cycleNumber is nullable; a missing, zero or negative number, an empty cycle, or a null
        // bookInfo (the whole-list call) adds no flag.
        if (bookInfo != null && bookInfo.cycle != null && !bookInfo.cycle.isEmpty() && bookInfo.cycleNumber != null && bookInfo.cycleNumber > 0) {
            flags.set(BookViewFlags.F.ShowCycleNumber);
        }
        return flags;
    }
}
