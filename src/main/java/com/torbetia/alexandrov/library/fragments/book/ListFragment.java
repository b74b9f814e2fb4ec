package com.torbetia.alexandrov.library.fragments.book;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import java.util.Collection;

/**
 * A list of books (flat, or grouped by series, cycle or author) inside a books list activity.
 * The activity hands over the full list with setBookList; the fragment narrows it by the
 * activity's search, orders it by the activity's sort and shows it through its adapter.
 */
public abstract class ListFragment extends BaseFragment implements BookInfoSearchTask.IBookInfoSearchListener {

    public enum FragmentType {
        Book,
        Series,
        Cycle,
        Author
    }

    /**
     * Implemented by the activity that holds the list fragments.
     */
    public interface IBookListListener extends BaseFragment.IFragmentListener {
        void onBookSelected(BookInfo bookInfo);
        void onBookMenuOpen(View view, BookInfo bookInfo);
        /**
         * bookInfo null asks for the flags of the whole list (which item layout to use).
         */
        BookViewFlags fillViewFlags(ListFragment fragment, @Nullable BookInfo bookInfo, BookViewFlags bookViewFlags);
        SortType getSortType();
        boolean isSortAsc(FragmentType fragmentType);
        BookInfoSearchTask.SearchType getSearchType();
        String getSearchText();
    }

    /**
     * The type is stored by enum name, so renaming a FragmentType constant makes valueOf throw for
     * a fragment restored with the old name.
     */
    private static final String ARG_TYPE = "fragment_type";
    private static final String ARG_NUMBER = "fragment_number";

    protected RecyclerView m_recyclerView = null;
    /**
     * Created with the view and dropped with it.
     */
    protected LibraryAdapter m_adapter = null;

    /**
     * The list last given by the activity (own array, shared book objects); null until then.
     */
    private BookInfoArray m_bookInfos = null;
    /**
     * What the adapter shows: m_bookInfos narrowed by the search, in sort order.
     */
    protected BookInfoArray m_shownBookInfos = null;
    private BookInfoSearchTask m_searchTask = null;

    /**
     * Book lists for Book, author lists for Author, cycle lists (grouped by series for Series)
     * for Cycle and Series; number is the fragment's place among its activity's lists.
     */
    public static ListFragment createFragment(FragmentType type, int number) {
        // Cycle and Series share one class; they differ only by the stored type, which
        // createAdapter reads.
        ListFragment fragment;
        switch (type) {
            case Author:
                fragment = new AuthorListFragmentV0();
                break;
            case Cycle:
            case Series:
                fragment = new CycleListFragmentV0();
                break;
            default:
                fragment = new BookListFragment();
                break;
        }

        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.name());
        args.putInt(ARG_NUMBER, number);
        // Kept in the arguments so the type and number survive the fragment being recreated,
        // unlike fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        m_recyclerView = (RecyclerView)view.findViewById(getRecyclerViewResId());
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // A new adapter is made for every view, and subclasses replace their typed adapter
        // reference here.
        m_adapter = createAdapter(getBookListListener());
        m_recyclerView.setAdapter(m_adapter);

        // A list given before the view existed is shown now.
        if (m_bookInfos != null) {
            search();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The running search is cancelled so its result is not shown; onBookInfoSearchEnd also
        // checks m_adapter.
        cancelSearch();
        m_adapter = null;
        m_recyclerView = null;
        // m_bookInfos is kept, so the next onCreateView searches and shows the same list again.
        m_shownBookInfos = null;
        super.onDestroyView();
    }

    public FragmentType getType() {
        Bundle args = getArguments();
        // No arguments or no stored type means Book.
        if (args != null && args.getString(ARG_TYPE) != null) {
            return FragmentType.valueOf(args.getString(ARG_TYPE));
        }
        return FragmentType.Book;
    }

    public int getNumber() {
        Bundle args = getArguments();
        return args != null ? args.getInt(ARG_NUMBER, 0) : 0;
    }

    /**
     * Takes a new full list (copied, the books are shared) and shows it with the current search
     * and sort.
     */
    public void setBookList(BookInfoArray bookInfos) {
        // A new array on each call, so later changes to the activity's array do not reach this
        // list; a null list becomes an empty one.
        m_bookInfos = new BookInfoArray();
        if (bookInfos != null) {
            m_bookInfos.addAll(bookInfos);
        }
        search();
    }

    /**
     * Applies the activity's search to the full list; a search with no type or no text shows
     * all books. The result is then sorted.
     */
    public void search() {
        if (m_adapter == null || m_bookInfos == null) {
            return;
        }
        // Only one search runs at a time, and a new search cancels the older one.
        cancelSearch();

        IBookListListener listener = getBookListListener();
        BookInfoSearchTask.SearchType searchType = BookInfoSearchTask.SearchType.no;
        // Without the activity as listener, the defaults show all books.
        String searchText = "";
        if (listener != null) {
            searchType = listener.getSearchType();
            searchText = listener.getSearchText();
        }

        if (searchType == null || searchType == BookInfoSearchTask.SearchType.no || searchText == null || searchText.trim().isEmpty()) {
            // The shown list is a copy, so sorting it never reorders m_bookInfos.
            showBooks(copyOf(m_bookInfos));
        } else {
            // The text is trimmed, so "  tom " searches for "tom".
            m_searchTask = new BookInfoSearchTask(searchText.trim(), searchType, this);
            m_searchTask.execute(copyOf(m_bookInfos));
        }
    }

    @Override
    public void onBookInfoSearchEnd(BookInfoArray bookInfos) {
        // Cleared first, so a later cancelSearch does not cancel a task that has already finished.
        m_searchTask = null;
        if (m_adapter != null) {
            showBooks(bookInfos);
        }
    }

    /**
     * Orders the shown books by the activity's sort type and direction for this fragment type.
     */
    public void sort() {
        // There is nothing to sort before books are shown or without a view.
        if (m_adapter == null || m_shownBookInfos == null) {
            return;
        }
        IBookListListener listener = getBookListListener();
        if (listener == null) {
            return;
        }
        SortType sortType = listener.getSortType();
        if (sortType == null) {
            sortType = SortType.no;
        }
        // The sort type is shared by all lists, but the direction is asked for per fragment type.
        sort(sortType, listener.isSortAsc(getType()));
    }

    /**
     * Brings the shown copy of the book up to date with bookInfo (files, flags, times) and redraws
     * it; null redraws the flags of all shown books.
     */
    public void refreshBook(BookInfo bookInfo) {
        if (bookInfo != null) {
            // Either array may be null or may not hold the book; updateBook skips both cases.
            updateBook(m_bookInfos, bookInfo);
            updateBook(m_shownBookInfos, bookInfo);
        }
        if (m_adapter != null) {
            // A null book is passed on too, so the adapter redraws all rows.
            m_adapter.refreshBook(bookInfo);
        }
    }

    /**
     * The fragment's own flags for a book (or for the list when bookInfo is null); the listener
     * adds its own after these.
     */
    public BookViewFlags fillViewFlags(@Nullable BookInfo bookInfo, BookViewFlags bookViewFlags) {
        // The base class adds no flags.
        return bookViewFlags;
    }

    @LayoutRes
    protected abstract int getLayoutResId();

    @IdRes
    protected abstract int getRecyclerViewResId();

    protected abstract LibraryAdapter createAdapter(IBookListListener listener);

    protected abstract void sort(SortType sortType, boolean ascending);

    protected IBookListListener getBookListListener() {
        // null when the activity does not implement the interface; callers then skip or fall back
        // to defaults.
        if (getActivity() instanceof IBookListListener) {
            return (IBookListListener)getActivity();
        }
        return null;
    }

    private void showBooks(BookInfoArray bookInfos) {
        m_shownBookInfos = bookInfos;
        // The books go to the adapter before sort(), which needs m_shownBookInfos set. Subclasses
        // either sort through the adapter or reorder this array and set it again.
        m_adapter.setBooks(m_shownBookInfos);
        sort();
    }

    private void cancelSearch() {
        if (m_searchTask != null) {
            m_searchTask.cancel(false);
            m_searchTask = null;
        }
    }

    /**
     * The books of a list are shared with the adapters' groups, so the state is copied into the
     * object the list holds rather than replacing it.
     */
    private static void updateBook(BookInfoArray bookInfos, BookInfo bookInfo) {
        if (bookInfos == null) {
            return;
        }
        // The match is found through BookInfo equality, not by reference; a book that is not found
        // is left alone.
        int index = bookInfos.indexOf(bookInfo);
        if (index >= 0) {
            BookInfo shown = bookInfos.get(index);
            // When the list holds the very same object, it is already current.
            if (shown != bookInfo) {
                shown.copyParams(bookInfo);
            }
        }
    }

    private static BookInfoArray copyOf(BookInfoArray bookInfos) {
        // The Collection constructor shares the book objects (the BookInfoArray one copies them).
        return new BookInfoArray((Collection<BookInfo>)bookInfos);
    }
}
