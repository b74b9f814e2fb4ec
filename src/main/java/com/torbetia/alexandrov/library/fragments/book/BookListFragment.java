/*
 * Flat book list of ListFragment, backed by BookRowAdapter. After the inherited search fills
 * m_shownBookInfos, sort(type, ascending) either lets the adapter reorder for date, title,
 * downloading and opening, or reorders m_shownBookInfos itself for cycle and author. In those two
 * cases it then hands the array back to the adapter with setBooks.
 */
package com.torbetia.alexandrov.library.fragments.book;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookRowAdapter;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.Collections;
import java.util.Comparator;

/**
 * The books themselves, in rows of as many books as the width takes.
 */
public class BookListFragment extends ListFragment {

    /**
     * By the authors line, then by title.
     */
    private static final Comparator<BookInfo> comparatorByAuthors = new Comparator<BookInfo>() {
        @Override
        public int compare(BookInfo left, BookInfo right) {
            // Trimmed author lines are compared with String.compareTo, so the order is by char
            // code and case-sensitive: "Zola" sorts before "adams".
            int compare = left.authors.trim().compareTo(right.authors.trim());
            if (compare == 0) {
                // Equal author lines, such as two books both by "A. Smith", fall back to the title
                // order.
                compare = BookInfo.comparatorByTitle.compare(left, right);
            }
            return compare;
        }
    };

    private BookRowAdapter m_bookRowAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_books;
    }

    @Override
    protected int getRecyclerViewResId() {
        return R.id.rv_books;
    }

    @Override
    protected LibraryAdapter createAdapter(IBookListListener listener) {
        // Kept in a typed field because the date, title, downloading and opening sorts are methods
        // of BookRowAdapter.
        m_bookRowAdapter = new BookRowAdapter(this, listener);
        return m_bookRowAdapter;
    }

    @Override
    protected void sort(SortType sortType, boolean ascending) {
        switch (sortType) {
            case Date:
                m_bookRowAdapter.sortByDate(ascending);
                break;
            case Title:
                m_bookRowAdapter.sortByTitle(ascending);
                break;
            case Downloading:
                m_bookRowAdapter.sortByDownloading(ascending);
                break;
            case Opening:
                m_bookRowAdapter.sortByOpening(ascending);
                break;
            case Cycle:
                // The adapter has no such sort: the shown array is ordered and set again.
                m_shownBookInfos.sortByCycle(ascending);
                m_bookRowAdapter.setBooks(m_shownBookInfos);
                break;
            case Author:
                // Descending uses the reversed comparator, which reverses the title tie-break as
                // well as the author order.
                Collections.sort(m_shownBookInfos, ascending ? comparatorByAuthors : Collections.reverseOrder(comparatorByAuthors));
                m_bookRowAdapter.setBooks(m_shownBookInfos);
                break;
            default:
                // no sort: the order given
                break;
        }
    }
}
