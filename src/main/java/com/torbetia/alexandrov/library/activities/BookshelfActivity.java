/*
 * Runs a three-tab bookshelf screen on top of TabBooksListActivity. After the full read of all
 * books, updateFragmentBookLists sorts each book by read state into m_arrayBookInfos[0] and [1]
 * (books being read) or [2] (read books), and puts counts in the tab titles. The chosen sort is
 * saved under "sort_bookshelf" and restored before super.onCreate. setFragmentTypes picks the
 * fragment type for each tab from the sort and the show-cycles setting, and sort() rebuilds those
 * types before the base class sorts.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// BookshelfActivity
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class BookshelfActivity extends TabBooksListActivity
{
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// BookshelfActivity
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public BookshelfActivity() {
		super(3, false);
	}
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		// Restored before super.onCreate so the base class starts from the saved sort; the setting
		// must be stored as an Integer for this cast.
		m_sortType = SortType.fromInt((Integer)getLibrarySettingsManager().get("sort_bookshelf"));
		super.onCreate(_savedInstanceState);
		// Tab titles start with a count of 0 and are updated once updateFragmentBookLists runs.
		m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_reading_book, 0)));
		m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_reading_cycle, 0)));
		m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_read, 0)));
		showListFragment(ListFragment.FragmentType.Book);
		// All books are read at once and split locally into the three tab lists.
		startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.all);
	}

	@Override
	public BookViewFlags fillViewFlags(ListFragment _fragment, @Nullable BookInfo _bookInf, final BookViewFlags _bookViewFlags) {
		// The base call clears the flags and lets the fragment fill them; authors and cycle are
		// then shown on every tab.
		BookViewFlags bookViewFlags = super.fillViewFlags(_fragment, _bookInf, _bookViewFlags);
		bookViewFlags.set(BookViewFlags.F.ShowAuthors);
		bookViewFlags.set(BookViewFlags.F.ShowCycle);
		// Position 2, the read tab, gets no menu and no read mark; the other tabs get a menu, and
		// get MarkRead when the show-progress setting is on.
		if (m_pagerAdapter.getFragmentPosition(_fragment) != 2) {
			bookViewFlags.set(BookViewFlags.F.ShowMenu);
			if ((boolean)getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF)) {
				bookViewFlags.set(BookViewFlags.F.MarkRead);
			}
		}
		return bookViewFlags;
	}

	//-- TabBooksListActivity -------------------------------------
	@Override
	@StringRes
	protected int getTitleResId() {
		return R.string.title_bookshelf;
	}
	@Override
	@IdRes
	protected int getFragmentContainerResId() {
		return R.id.pager;
	}
	@Override
	protected ViewGroup inflatePopupMenu() {
		ViewGroup menuLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.popup_menu_bookshelf, null);
		View fcShowCycles = menuLayout.findViewById(R.id.fc_show_cycles);
		View fcShowProgress = menuLayout.findViewById(R.id.fc_show_progress);
		// The show-cycles control appears only on the read tab and not under an Author sort; the
		// show-progress control is hidden on the read tab. Example: tab 2 with a Title sort keeps
		// cycles and hides progress, so the separator stays.
		if (m_sortType == SortType.Author || m_tabLayout.getSelectedTabPosition() != 2) {
			fcShowCycles.setVisibility(View.GONE);
		}
		if (m_tabLayout.getSelectedTabPosition() == 2) {
			fcShowProgress.setVisibility(View.GONE);
		}
		if (fcShowCycles.getVisibility() != View.VISIBLE && fcShowProgress.getVisibility() != View.VISIBLE) {
			View vSeparator = menuLayout.findViewById(R.id.v_separator);
			vSeparator.setVisibility(View.GONE);
		}
		return menuLayout;
	}
	@Override
	protected void onClickControlFlag(String _settingsKey) {
		// The show-cycles flag changes the tab fragment types; the show-progress flag passes null
		// to each fragment's refreshBook.
		if (LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF.equals(_settingsKey)) {
			setFragmentTypes();
		} else
		if (LibrarySettingsManager.SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF.equals(_settingsKey)) {
			refreshBookInFragments(null);
		}
	}
	@Override
	protected void sort() {
		// The sort is saved and the tab fragment types are rebuilt before the base class sorts and
		// may replace the container fragment.
		getLibrarySettingsManager().set("sort_bookshelf", m_sortType.toInt());
		setFragmentTypes();
		super.sort();
	}

	//-- BooksListActivity ----------------------------------------
	@Override
	protected boolean updateFragmentBookLists(BookInfo _bookInfo) {
		// With a null book, every book in m_bookInfos is routed and changed is true if any list
		// moved; the tab lists are only added to or removed from here, never cleared.
		boolean changed = false;
		if (_bookInfo != null) {
			changed = updateBookLists(_bookInfo);
		} else {
			for (BookInfo bookInfo : m_bookInfos) {
				boolean listsChanged = updateBookLists(bookInfo);
				if (listsChanged) {
					changed = true;
				}
			}
		}
		m_tabLayout.getTabAt(0).setText(getString(R.string.tab_reading_book, m_arrayBookInfos[0].size()));
		// The middle tab shows a count of cycles, not of books.
		m_tabLayout.getTabAt(1).setText(getString(R.string.tab_reading_cycle, m_arrayBookInfos[1].getCycleCount()));
		m_tabLayout.getTabAt(2).setText(getString(R.string.tab_read, m_arrayBookInfos[2].size()));
		return changed;
	}

	private boolean updateBookLists(BookInfo _b) {
		boolean changed = false;
		// Read books go only to list 2, books being read go to lists 0 and 1, and any other book
		// is removed from all three. Example: a book just finished is taken out of 0 and 1 and
		// added to 2, so this returns true.
		if (_b.isRead()) {
			// remove reports whether the book was present, so a removal counts as a change.
			changed = m_arrayBookInfos[0].remove(_b);
			if (m_arrayBookInfos[1].remove(_b)) {
				changed = true;
			}
			if (!m_arrayBookInfos[2].contains(_b)) {
				changed = true;
				m_arrayBookInfos[2].add(_b);
			}
		} else if (BookUtils.isBookReading(_b)) {
			if (!m_arrayBookInfos[0].contains(_b)) {
				m_arrayBookInfos[0].add(_b);
				changed = true;
			}
			if (!m_arrayBookInfos[1].contains(_b)) {
				m_arrayBookInfos[1].add(_b);
				changed = true;
			}
			if (m_arrayBookInfos[2].remove(_b)) {
				changed = true;
			}
		} else {
			changed = m_arrayBookInfos[0].remove(_b);
			if (m_arrayBookInfos[1].remove(_b)) {
				changed = true;
			}
			if (m_arrayBookInfos[2].remove(_b)) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	protected void setFragmentTypes() {
		// Tab 1 is always a cycle list. Under an Author sort tabs 0 and 2 are author lists;
		// otherwise tab 0 is a book list and tab 2 is a cycle list when show-cycles is on and a
		// book list when it is off.
		if (m_sortType == SortType.Author) {
			m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[] {ListFragment.FragmentType.Author, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Author});
		} else if ((boolean)LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF)) {
			m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[] {ListFragment.FragmentType.Book, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Cycle});
		} else {
			m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[] {ListFragment.FragmentType.Book, ListFragment.FragmentType.Cycle, ListFragment.FragmentType.Book});
		}
	}
}
