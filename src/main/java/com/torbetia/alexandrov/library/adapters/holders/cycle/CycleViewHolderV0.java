/*
 * Cycle row holder variant that fills the nested book list through a BookListAdapter in a vertical
 * RecyclerView.
 */
package com.torbetia.alexandrov.library.adapters.holders.cycle;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;

public class CycleViewHolderV0 extends CycleViewHolder
{
	public CycleViewHolderV0(ListFragment fragment, View itemView, Typeface fontDefault, ListFragment.IBookListListener bookListListener)
	{
		super(fragment, itemView, fontDefault, bookListListener);


		// Assigned after super() because the base constructor leaves m_adapter unset, and the
		// inherited setContent needs it before any binding.
		m_adapter = new BookListAdapter(fragment, bookListListener, 0);

		RecyclerView rvBooks = (RecyclerView)itemView.findViewById(R.id.rv_books);
		rvBooks.setLayoutManager(new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.VERTICAL, false));
		rvBooks.setAdapter(m_adapter);
	}
}
