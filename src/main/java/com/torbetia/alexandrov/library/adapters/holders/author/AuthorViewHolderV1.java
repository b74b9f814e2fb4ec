/*
 * Sets up the author row to list its books vertically through a BookRowAdapter instead of a plain
 * book list. The adapter is assigned to the inherited m_adapter field before any binding, because
 * the base class forwards setContent and refreshBook to it.
 */
package com.torbetia.alexandrov.library.adapters.holders.author;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookRowAdapter;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;

public class AuthorViewHolderV1 extends AuthorViewHolder {

    public AuthorViewHolderV1(ListFragment listFragment, View view, Typeface typefaceName, ListFragment.IBookListListener bookListListener) {
        super(listFragment, view, typefaceName, bookListListener);

        m_adapter = new BookRowAdapter(listFragment, bookListListener);
        // Like the other author variant, this needs a RecyclerView with id rv_books in the
        // inflated item layout.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_books);
        recyclerView.setLayoutManager(new LinearLayoutManager(listFragment.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(m_adapter);
    }
}
