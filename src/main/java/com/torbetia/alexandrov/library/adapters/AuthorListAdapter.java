/*
 * Groups books by author for a RecyclerView. setBooks splits each book's comma-separated author
 * field, trims each name and files the book under every author it names. Authors are kept in
 * first-seen order. Each row shows one author with that author's books, in a layout chosen by the
 * cycle display flag of the base adapter. sort orders the authors by their natural order, reversed
 * for descending, and also orders each author's books by cycle.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.author.AuthorViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.author.AuthorViewHolderV1;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.Collections;

public class AuthorListAdapter extends LibraryAdapter<AuthorViewHolder> {

    private ArrayList<AuthorViewHolder.Author> m_authors = new ArrayList<>();
    private Typeface m_typeface;

    public AuthorListAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);

        m_typeface = StyleManager.getInstance(m_fragment.getContext()).getTypeface(StyleManager.FONT_ID_AUTHOR_TITLE);
    }

    @Override
    public int getItemCount() {
        return m_authors.size();
    }

    @Override
    public AuthorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(m_fragment.getContext());
        // The flag is read when a holder is created, so holders built earlier keep the layout they
        // were given.
        View v = m_showCycle
                ? inflater.inflate(R.layout.item_author_v1_s, parent, false)
                : inflater.inflate(R.layout.item_author_v1, parent, false);
        return new AuthorViewHolderV1(m_fragment, v, m_typeface, m_listener);
    }

    @Override
    public void onBindViewHolder(AuthorViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        bindViewHolder(i, viewHolder);
    }

    @Override
    void bindViewHolder(int index, LibraryViewHolder viewHolder) {
        // Positions past the end of the author list are left unbound.
        if (index < m_authors.size()) {
            ((AuthorViewHolder) viewHolder).setContent(m_authors.get(index));
        }
    }

    @Override
    public void setBooks(BookInfoArray books) {
        m_authors.clear();
        for (BookInfo book : books) {
            // Example: an author field of "A, B" files the book under "A" and "B"; a later book by
            // "B" joins the existing "B" entry. Matching goes through Author equality in indexOf.
            for (String authorName : book.authors.split(",")) {
                AuthorViewHolder.Author  author = new AuthorViewHolder.Author(authorName.trim(), new BookInfoArray());
                int  index = m_authors.indexOf(author);
                     if (index >= 0)
                        m_authors.get(index).bookInfos.add(book);
                else {
                    author.bookInfos.add(book);
                    m_authors.add(author);
                }
            }
        }
        super.setBooks(books);
    }

    public void sort(boolean ascending) {
        // Sorting uses the Author type's own ordering; reversing afterwards gives descending
        // order.
        Collections.sort(m_authors);
        if (!ascending) {
            Collections.reverse(m_authors);
        }
        for (AuthorViewHolder.Author author : m_authors) {
            // Each author's books are ordered in the same direction as the authors.
            author.bookInfos.sortByCycle(ascending);
        }
        notifyDataSetChanged();
    }

}
