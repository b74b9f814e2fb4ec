/*
 * Lays books out in a RecyclerView as a grid of rows. Each row item holds as many books as fit the
 * list's width, with a minimum of two. The width is unknown until the first layout, so the count
 * starts at two and getItemCount reports zero until then. A one-shot layout listener measures the
 * width, recomputes the per-row count, rebuilds the rows and posts a redraw. setBooks and each
 * sort rebuild the rows from the held array, so setBooks must run before any sort.
 */
package com.torbetia.alexandrov.library.adapters;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookRowViewHolderV1;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;

public class BookRowAdapter extends LibraryAdapter<BookRowViewHolderV1> {

    private static final int MIN_ITEMS_IN_ROW = 2;

    private BookInfoArray              m_books = null;
    private ArrayList<BookInfoArray>   m_bookRows = new ArrayList<>();
    /**
     * Stays -1 until the first layout; getItemCount uses it to tell whether the width has been
     * measured.
     */
    private int                        m_rowWidth = -1;
    /**
     * Books per row; holds the minimum until the width is known.
     */
    private int                        m_itemsInRow = MIN_ITEMS_IN_ROW;

    public BookRowAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener makes this run once, so later layout changes do not
                // recompute the count.
                v.removeOnLayoutChangeListener(this);

                // Example: right 1080, left 0 and 16 px padding on each side give a row width of
                // 1048 px.
                m_rowWidth = right - left - v.getPaddingLeft() - v.getPaddingRight();
                calculateItemsInRow();
                // Books set before the width was known were split for the old count.
                if (m_books != null) {
                    splitIntoRows();
                }

                // The redraw is posted to run on a later turn of the message loop, not from inside
                // the layout callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // Holders take the width and count when created, so reporting no rows until measured also
        // keeps any holder from being built with a width of -1.
        return m_rowWidth >= 0 ? m_bookRows.size() : 0;
    }

    @Override
    public BookRowViewHolderV1 onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_book_row_v1, parent, false);
        return new BookRowViewHolderV1(v, m_fragment, m_listener, m_rowWidth, m_itemsInRow);
    }

    @Override
    public void onBindViewHolder(BookRowViewHolderV1 viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        bindViewHolder(i, viewHolder);
    }

    @Override
    void bindViewHolder(int index, LibraryViewHolder viewHolder) {
        // Positions past the last row are left unbound.
        if (index < m_bookRows.size()) {
            ((BookRowViewHolderV1) viewHolder).setContent(m_bookRows.get(index));
        }
    }

    @Override
    public void setBooks(BookInfoArray books) {
        m_books = books;
        // Rows are built with the count in use right now; the first layout splits them again.
        splitIntoRows();
        super.setBooks(books);
    }

    public void sortByDate(boolean ascending) {
        // Reorders the caller's array in place, then rebuilds the rows in the new order before
        // redrawing.
        m_books.sortByDate(ascending);
        splitIntoRows();
        notifyDataSetChanged();
    }

    public void sortByTitle(boolean ascending) {
        m_books.sortByTitle(ascending);
        splitIntoRows();
        notifyDataSetChanged();
    }

    public void sortByDownloading(boolean ascending) {
        m_books.sortByDownloading(ascending);
        splitIntoRows();
        notifyDataSetChanged();
    }

    public void sortByOpening(boolean ascending) {
        m_books.sortByOpening(ascending);
        splitIntoRows();
        notifyDataSetChanged();
    }

    private void splitIntoRows() {
        m_bookRows.clear();
        // Example: 7 books at 3 per row give rows of 3, 3 and 1; an empty array gives no rows.
        for (int i = 0; i < m_books.size(); i += m_itemsInRow) {
            BookInfoArray bookRow = new BookInfoArray();
            for (int j = 0; j < m_itemsInRow; ++j) {
                int  bookIndex = i + j;
                if (bookIndex >= m_books.size()) {
                    break;
                }
                bookRow.add(m_books.get(bookIndex));
            }
            m_bookRows.add(bookRow);
        }
    }

    private void calculateItemsInRow() {
        int bookItemWidth      = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.itemBookWidth);
        int listDividerMarging = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.listDividerBooksInRow);

        // Integer division: a width of 1048 with 300 px items and 20 px dividers gives 1048 / 320
        // = 3; a narrow list that gives 1 is raised to 2.
        m_itemsInRow = m_rowWidth / (bookItemWidth + listDividerMarging);
        if (m_itemsInRow < MIN_ITEMS_IN_ROW) {
            m_itemsInRow = MIN_ITEMS_IN_ROW;
        }
    }

}
