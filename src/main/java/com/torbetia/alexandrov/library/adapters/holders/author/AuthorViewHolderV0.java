/*
 * Sets up the author row to list its books vertically through a BookListAdapter. It creates the
 * adapter right after the base constructor returns, which fills the m_adapter field that the
 * inherited setContent and refreshBook forward to.
 */
package com.torbetia.alexandrov.library.adapters.holders.author;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;

public class AuthorViewHolderV0 extends AuthorViewHolder {

    public AuthorViewHolderV0(ListFragment listFragment, View view, Typeface typefaceName, ListFragment.IBookListListener bookListListener) {
        super(listFragment, view, typefaceName, bookListListener);
        m_adapter = new BookListAdapter(listFragment, bookListListener, -1);
        // The layout must contain a RecyclerView with id rv_books inside the author item;
        // otherwise the lookup returns null and setting the layout manager fails.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_books);
        recyclerView.setLayoutManager(new LinearLayoutManager(listFragment.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(m_adapter);
    }
}
