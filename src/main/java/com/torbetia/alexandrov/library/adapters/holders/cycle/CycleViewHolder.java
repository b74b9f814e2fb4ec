/*
 * Binds one named cycle of books to a list row that shows the cycle name as a scrolling title
 * above a collapsible nested book list. Tapping the header flashes a pressed colour and toggles
 * the nested list, and the list's visibility is the only record of the expanded state. Subclasses
 * must assign m_adapter after calling this constructor, because setContent and refreshBook forward
 * to it. setContent gives the cycle's books to that adapter and always resets the row to
 * collapsed.
 */
package com.torbetia.alexandrov.library.adapters.holders.cycle;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class CycleViewHolder extends LibraryViewHolder
{
	/**
	 * This constructor leaves it unset and each subclass creates it, so it is null until the
	 * subclass constructor finishes.
	 */
	protected LibraryAdapter m_adapter;

	private Cycle m_cycle;

	private LinearLayout llItem;
	private TextView tvName;
	private ImageView ivArrow;
	private LinearLayout llBooks;

	public CycleViewHolder(final ListFragment fragment, View itemView, Typeface fontDefault, ListFragment.IBookListListener bookListListener)
	{
		super(itemView);

		llItem = (LinearLayout)itemView.findViewById(R.id.ll_item);

		tvName = (TextView)itemView.findViewById(R.id.tv_name);
		ivArrow = (ImageView)itemView.findViewById(R.id.iv_arrow);
		llBooks = (LinearLayout)itemView.findViewById(R.id.ll_books);

		tvName.setTypeface(fontDefault);

		// Read once at construction, so the delayed runnable can restore the original background
		// after the pushed colour.
		final int colorBack = WidgetUtils.getBackgroundColor(llItem);

		llItem.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				llItem.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.itemBackPushedV0));

				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						llItem.setBackgroundColor(colorBack);
					}
				}, LibraryDefines.TIME_PUSH_DISPLAY_MS);

				// The toggle is decided from llBooks visibility alone, and setContent collapses it
				// on every bind, so a recycled row always starts closed.
				if (isExpanded())
					collapseBookList();
				else
					expandBookList();
			}
		});
	}

	@Override
	public void refreshBook(BookInfo bookInfo)
	{
		m_adapter.refreshBook(bookInfo);
	}

	public void setContent(Cycle cycle)
	{
		m_cycle = cycle;

		tvName.setText(m_cycle.name);
		tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tvName.setSingleLine(true);
		// A repeat limit of -1 makes the marquee loop indefinitely. It only scrolls while the view
		// is selected, which is why selection is set next.
		tvName.setMarqueeRepeatLimit(-1);
		tvName.setSelected(true);

		m_adapter.setBooks(m_cycle.bookInfos);

		collapseBookList();
	}

	private boolean isExpanded()
	{
		return llBooks.getVisibility() == View.VISIBLE;
	}

	private void expandBookList()
	{
		ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
		llBooks.setVisibility(View.VISIBLE);
	}

	private void collapseBookList()
	{
		llBooks.setVisibility(View.GONE);
		ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_white_36dp);
	}

	public static class Cycle implements Comparable
	{
		public String name;
		public BookInfoArray bookInfos;

		public Cycle(String name)
		{
			bookInfos = new BookInfoArray();
			this.name = name;
		}

		/**
		 * Equality, hashing and ordering use the name alone, so two cycles with the same name
		 * match in sets and maps whatever their books. A null name throws on these calls.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof Cycle)
			{
				Cycle cycle = (Cycle)obj;

				return name.equals(cycle.name);
			}

			return false;
		}

		@Override
		public int hashCode()
		{
			return name.hashCode();
		}

		@Override
		public int compareTo(@NonNull Object cycle)
		{
			return name.compareTo(((Cycle)cycle).name);
		}
	}
}
