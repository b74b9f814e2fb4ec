/*
 * Shows a flat list of books in a RecyclerView and picks one of four row layouts from the author
 * and cycle display flags. Each bind attaches a listener that forwards selection and menu taps to
 * the fragment's listener. The book is read from the holder at tap time, so a recycled holder
 * reports the book it currently shows. fillViewFlags lets the listener set display flags for each
 * book. Sorting reorders the held array in place, then redraws everything.
 */
package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewHolderV1;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

public class BookListAdapter extends LibraryAdapter<BookViewHolder> {

    public  BookInfoArray m_books          = new BookInfoArray();
    public  Typeface      m_typefaceTitle;
    public  Typeface      m_typefaceText;
    /**
     * Width given to every holder when it is filled.
     */
    private int           m_itemWidth;

    public BookListAdapter(ListFragment fragment, ListFragment.IBookListListener listener, int itemWidth) {
        super(fragment, listener);

        Context context = m_fragment.getContext();
        m_typefaceTitle = StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_BOOK_TITLE);
        m_typefaceText  = StyleManager.getInstance(context).getTypeface(StyleManager.FONT_ID_BOOK_AUTHOR);

        m_itemWidth = itemWidth;
    }

    @Override
    public int getItemCount() {
        return m_books.size();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(m_fragment.getContext());

        // Layouts: authors and cycle use _as, authors only _a, cycle only _s, neither the plain
        // layout.
        View v = m_showAuthors
                 ? m_showCycle ? inflater.inflate(R.layout.item_book_v1_as, parent, false) : inflater.inflate(R.layout.item_book_v1_a, parent, false)
                 : m_showCycle ? inflater.inflate(R.layout.item_book_v1_s,  parent, false) : inflater.inflate(R.layout.item_book_v1,   parent, false);

        return new BookViewHolderV1(v, BookListAdapter.this);
    }

    @Override
    public void onBindViewHolder(BookViewHolder viewHolder, int i) {
        // The base class binds first, then the listener and content are set here.
        super.onBindViewHolder(viewHolder, i);

        viewHolder.setBookListener(new BookViewHolder.IBookListener() {
            @Override
            public void onBookSelected(BookViewHolder holder) {
                // With no listener, selection and menu taps are dropped.
                if (m_listener != null) {
                    m_listener.onBookSelected(holder.getBookInfo());
                }
            }

            @Override
            public void onBookMenuOpen(View menuAnchor, BookViewHolder holder) {
                if (m_listener != null) {
                    m_listener.onBookMenuOpen(menuAnchor, holder.getBookInfo());
                }
            }
        });

        BookInfo book = m_books.get(i);
        viewHolder.setContent(m_fragment.getContext(), book, m_itemWidth);
    }

    public void fillViewFlags(BookInfo book, BookViewFlags flags) {
        // Without a listener, the flags stay exactly as the caller passed them in.
        if (m_listener != null) {
            m_listener.fillViewFlags(m_fragment, book, flags);
        }
    }

    @Override
    public void setBooks(BookInfoArray books) {
        // The base setBooks is not called here; the array itself is kept, not copied, and the list
        // is redrawn.
        m_books = books;
        notifyDataSetChanged();
    }

    public void sortByDate(boolean ascending) {
        // Sorts the array passed to setBooks in place, so the caller's copy is reordered too.
        m_books.sortByDate(ascending);
        notifyDataSetChanged();
    }

    public void sortByTitle(boolean ascending) {
        m_books.sortByTitle(ascending);
        notifyDataSetChanged();
    }

    public void sortByDownloading(boolean ascending) {
        m_books.sortByDownloading(ascending);
        notifyDataSetChanged();
    }

    public void sortByOpening(boolean ascending) {
        m_books.sortByOpening(ascending);
        notifyDataSetChanged();
    }

}
