/*
 * Binds one named series to a collapsible list row whose expanded area holds two nested lists over
 * the same books, one grouped by cycle and one flat. On each bind it picks the visible list from a
 * library setting and from whether the books form any real cycle, then resets the row to
 * collapsed. Tapping the header flashes a pressed colour and toggles llItems, whose visibility
 * alone holds the expanded state. Book refreshes go to both adapters, so the hidden list stays
 * current too.
 */
package com.torbetia.alexandrov.library.adapters.holders.series;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookRowAdapter;
import com.torbetia.alexandrov.library.adapters.CycleListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.cycle.CycleViewHolder;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class SeriesViewHolder extends LibraryViewHolder
{
	protected CycleListAdapter m_cycleAdapter;
	protected BookRowAdapter m_bookAdapter;

	private Series m_series;
	/**
	 * Display name of the placeholder cycle. Cycles with this name do not count as real cycles in
	 * isShowCycles.
	 */
	private String m_emptyCycleName;

	private LinearLayout llItem;
	private TextView tvName;
	private ImageView ivArrow;
	private LinearLayout llItems;
	private RecyclerView rvCycles;
	private RecyclerView rvBooks;

	public SeriesViewHolder(final ListFragment fragment, View itemView, Typeface fontDefault, ListFragment.IBookListListener bookListListener)
	{
		super(itemView);

		m_emptyCycleName = fragment.getString(R.string.empty_cycle_name);

		llItem = (LinearLayout)itemView.findViewById(R.id.ll_item);

		tvName = (TextView)itemView.findViewById(R.id.tv_name);
		ivArrow = (ImageView)itemView.findViewById(R.id.iv_arrow);
		llItems = (LinearLayout)itemView.findViewById(R.id.ll_items);
		rvCycles = (RecyclerView)itemView.findViewById(R.id.rv_cycles);
		rvCycles.setLayoutManager(new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.VERTICAL, false));
		rvBooks = (RecyclerView)itemView.findViewById(R.id.rv_books);
		rvBooks.setLayoutManager(new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.VERTICAL, false));

		tvName.setTypeface(fontDefault);

		m_cycleAdapter = new CycleListAdapter(fragment, bookListListener);
		rvCycles.setAdapter(m_cycleAdapter);

		m_bookAdapter = new BookRowAdapter(fragment, bookListListener);
		rvBooks.setAdapter(m_bookAdapter);

		// Captured once so the delayed runnable restores the row's original background.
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
		// Both adapters hold the same books, so each gets the update whichever list is currently
		// shown.
		m_bookAdapter.refreshBook(bookInfo);
		m_cycleAdapter.refreshBook(bookInfo);
	}

	public void setContent(Series series)
	{
		m_series = series;

		tvName.setText(m_series.name);
		tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tvName.setSingleLine(true);
		tvName.setMarqueeRepeatLimit(-1);
		tvName.setSelected(true);

		// The cycle adapter must be filled before isShowCycles, which walks its getCycles() to
		// choose the visible list.
		m_cycleAdapter.setBooks(m_series.bookInfos);
		m_bookAdapter.setBooks(m_series.bookInfos);

		if(isShowCycles())
		{
			rvCycles.setVisibility(View.VISIBLE);
			rvBooks.setVisibility(View.GONE);
		}
		else
		{
			rvCycles.setVisibility(View.GONE);
			rvBooks.setVisibility(View.VISIBLE);
		}

		// Every bind ends collapsed, so a recycled row never keeps the expanded state of the
		// series it showed before.
		collapseBookList();
	}

	private boolean isExpanded()
	{
		return llItems.getVisibility() == View.VISIBLE;
	}

	private void expandBookList()
	{
		ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
		llItems.setVisibility(View.VISIBLE);
	}

	private void collapseBookList()
	{
		llItems.setVisibility(View.GONE);
		ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_white_36dp);
	}

	/**
	 * True only when the show-cycles setting is on and at least one cycle's name differs from the
	 * placeholder name. For example, if getCycles() yields just one cycle named m_emptyCycleName,
	 * the result is false and the flat book list is shown.
	 */
	private boolean isShowCycles()
	{
		// The stored setting value is cast to Boolean and unboxed, so it must be a non-null
		// Boolean.
		if ((Boolean)LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_LIBRARY))
		{
			for (CycleViewHolder.Cycle cycle : m_cycleAdapter.getCycles())
				if (!cycle.name.equals(m_emptyCycleName))
					return true;
		}

		return false;
	}


	public static class Series implements Comparable
	{
		public String name;
		public BookInfoArray bookInfos;

		public Series(String name)
		{
			bookInfos = new BookInfoArray();
			this.name = name;
		}

		/**
		 * Identity, hashing and ordering use the name alone, so two Series with the same name are
		 * interchangeable in sets and maps. compareTo throws ClassCastException for a non-Series
		 * argument.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof Series)
			{
				Series series = (Series)obj;

				return name.equals(series.name);
			}

			return false;
		}

		@Override
		public int hashCode()
		{
			return name.hashCode();
		}

		@Override
		public int compareTo(@NonNull Object series)
		{
			return name.compareTo(((Series)series).name);
		}
	}
}
