package com.torbetia.alexandrov.library.fragments.book;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.AuthorListAdapter;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.content.SortType;

/**
 * The books grouped by author (a book with several authors is under each), authors by name.
 */
public class AuthorListFragmentV0 extends ListFragment {

    private AuthorListAdapter m_authorAdapter;

    @Override
    protected int getLayoutResId() {
        // This uses the same layout and recycler view id as BookListFragment.
        return R.layout.fragment_list_books;
    }

    @Override
    protected int getRecyclerViewResId() {
        return R.id.rv_books;
    }

    @Override
    protected LibraryAdapter createAdapter(IBookListListener listener) {
        // The typed reference is kept for sort, so sort must not run before createAdapter.
        m_authorAdapter = new AuthorListAdapter(this, listener);
        return m_authorAdapter;
    }

    /**
     * Authors are always ordered by name (the books of each by cycle); the sort type only matters
     * to the activity, which shows this list for an author sort.
     */
    @Override
    protected void sort(SortType sortType, boolean ascending) {
        m_authorAdapter.sort(ascending);
    }
}
