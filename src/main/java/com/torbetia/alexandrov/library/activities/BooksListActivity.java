/*
 * Drives a screen whose books are spread over one or more ListFragments. A BookInfoArrayReadTask
 * fills m_bookInfos, and each fragment gets its list from getFragmentBookList, both when the
 * fragment is created and after every reload. Subclasses supply the fragment container, title,
 * popup menu and how books are split (updateFragmentBookLists). The title bar can be swapped for a
 * search bar, and search type and text are held here and exposed through getters. A sort chosen in
 * the popup menu is stored in m_sortType, each fragment is told to sort, and the container
 * fragment is replaced if its type does not match the sort.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.book.AuthorListFragmentV0;
import com.torbetia.alexandrov.library.fragments.book.BookListFragment;
import com.torbetia.alexandrov.library.fragments.book.CycleListFragmentV0;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.tasks.read.BookInfoArrayReadTask;
import com.torbetia.alexandrov.library.utils.PopupMenuUtils;
import com.torbetia.alexandrov.library.widget.control.CheckControl;
import com.torbetia.alexandrov.library.widget.control.SingleControl;
import com.torbetia.alexandrov.library.widget.control.SortControl;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// BooksListActivity
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
abstract public class BooksListActivity extends SidePanelTitlebarWallpaperActivity implements ListFragment.IBookListListener, BookInfoArrayReadTask.IBookInfoArrayReadListener
{
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	interface IFragmentEnumerator {
		/**
		 * Called once for each ListFragment that enumerateFragments finds in the fragment manager.
		 */
		void enumerate(ListFragment _fragment);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static public final String PARAM_SEARCH_TEXT = "SEARCH_TEXT";
	/**
	 * Extras keys read in onActivityResult; the type extra must hold the name of a SearchType
	 * constant, because it is passed to valueOf.
	 */
	static public final String PARAM_SEARCH_TYPE = "SEARCH_TYPE";

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private RelativeLayout rlProgress;
	private EditText etSearch;
	private LinearLayout llTitleBar;
	private LinearLayout llSearchBar;
	private GestureDetectorCompat m_gestureDetector;
	private View vGesture;
	/**
	 * Trimmed in search() before the fragments are notified, and compared with the edit text in
	 * the watcher to tell user typing from programmatic setText.
	 */
	protected String m_searchText = "";
	/**
	 * The value no means the search bar is closed; onPreBackPressed and onActivityResult branch on
	 * it.
	 */
	protected BookInfoSearchTask.SearchType m_searchType = BookInfoSearchTask.SearchType.no;
	/**
	 * Subclasses may overwrite this before calling super.onCreate, as the bookshelf screen does
	 * with its saved sort.
	 */
	protected SortType m_sortType = SortType.Date;
	/**
	 * Read only by isSortAsc, and only for sorts other than Date, Downloading and Opening on book
	 * fragments.
	 */
	protected boolean m_sortAsc = true;
	/**
	 * Master list of all loaded books; setBookList refills it in place, so this reference stays
	 * the same for the activity's life.
	 */
	protected BookInfoArray m_bookInfos = new BookInfoArray();
	/**
	 * Set while a read is running and cleared in onBookInfoArrayRead, so onPause cancels only a
	 * read that has not delivered yet.
	 */
	private BookInfoArrayReadTask m_bookInfoArrayReadTask = null;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// BooksListActivity
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public BooksListActivity()
	{
	}
	@Override
	protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.content_books_list);
		setTitlebarTitle(getTitleResId());

		llTitleBar = (LinearLayout)findViewById(R.id.ll_title_bar);
		llSearchBar = (LinearLayout)findViewById(R.id.ll_search_bar);

		rlProgress = (RelativeLayout)findViewById(R.id.rl_progress);
		ProgressBar bProgress = (ProgressBar)rlProgress.findViewById(R.id.pb_progress);
		Drawable dProgress = bProgress.getIndeterminateDrawable();
		// Tints the spinner's indeterminate drawable with the overlay colour; SRC_IN keeps the
		// drawable's shape and replaces its colour.
		dProgress.setColorFilter(ContextCompat.getColor(this, R.color.overlay_progress), android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView iSearch = (ImageView)findViewById(R.id.iv_search);
		iSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// m_searchText is set to "" before setText, so the watcher sees equal text and
				// skips its own search; search() is then called once, explicitly.
				enterSearch();
				m_searchType = BookInfoSearchTask.SearchType.Text;
				m_searchText = "";
				etSearch.setText(m_searchText);
				search();
			}
		});

		ImageView iMenu = (ImageView)findViewById(R.id.iv_menu);
		iMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				showPopupMenu(_view);
			}
		});

		etSearch = (EditText)findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence _seq, int _start, int _count, int _after) {}
			@Override
			public void onTextChanged(CharSequence _seq, int _start, int _before, int _count) {}
			@Override
			public void afterTextChanged(Editable _edit) {
				// Skips programmatic setText calls whose text already equals m_searchText, such as
				// the one in onActivityResult, so each change runs one search.
				if (!_edit.toString().equals(m_searchText)) {
					m_searchType = BookInfoSearchTask.SearchType.Text;
					m_searchText = _edit.toString();
					search();
				}
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView _view, int _actionId, KeyEvent _event) {
				hideKeyboard();
				// Consumes every editor action, so the keyboard's action key only hides the
				// keyboard and does not run another search.
				return true;
			}
		});

		ImageView iClear = (ImageView)findViewById(R.id.iv_clear);
		iClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Closing the search bar resets the type to no and runs search() again, so the
				// fragments are re-notified with no active search.
				exitSearch();
				m_searchType = BookInfoSearchTask.SearchType.no;
				search();
			}
		});

		// Only onDown does anything, hiding the keyboard when the overlay is touched; every other
		// gesture returns false.
		m_gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent _event) {
				hideKeyboard();
				return false;
			}

			@Override
			public void onShowPress(MotionEvent _e) {}

			@Override
			public boolean onSingleTapUp(MotionEvent _e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent _e1, MotionEvent _e2, float _distanceX, float _distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent _e) {}

			@Override
			public boolean onFling(MotionEvent _e1, MotionEvent _e2, float _velocityX, float _velocityY) {
				return false;
			}
		});
		vGesture = findViewById(R.id.v_gesture);
		if (vGesture != null) {
			vGesture.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View _view, MotionEvent _event) {
					m_gestureDetector.onTouchEvent(_event);
					// Returns false so the touch still reaches the views under the overlay.
					return false;
				}
			});
		}
	}
	@Override
	protected void onPause() {
		// The read is cancelled only when the activity is finishing, so a pause for the preview
		// screen lets it keep running.
		if (isFinishing()) {
			if (m_bookInfoArrayReadTask != null) {
				m_bookInfoArrayReadTask.cancel(true);
			}
		}
		super.onPause();
	}
	@Override
	protected boolean onPreBackPressed() {
		// The superclass gets the back press first; a search is closed only if nothing there
		// handled it.
		boolean backHandled = super.onPreBackPressed();
		if (!backHandled) {
			if (m_searchType != BookInfoSearchTask.SearchType.no) {
				exitSearch();
				m_searchType = BookInfoSearchTask.SearchType.no;
				search();
				backHandled = true;
			}
		}
		return backHandled;
	}
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, final Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		switch (_requestCode) {
			// Request code 1 is the one used in onBookSelected to open the book preview.
			case 1:
				if (_data != null) {
					Bundle bundle = _data.getExtras();
					if (bundle != null) {
						BookInfo bi = bundle.getParcelable("book_info");
						if (bi != null) {
							BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
							// The book is re-read through BookInfoDbHelper and refreshed whatever
							// the result code.
							BookInfo biNew = bookInfoDbHelper.get(bi);
							refreshBook(biNew);
						}
						// A new search starts only on RESULT_OK and only when a search text extra
						// is present.
						if (_resultCode == Activity.RESULT_OK) {
							String searchText = bundle.getString(PARAM_SEARCH_TEXT);
							if (searchText != null) {
								// The search bar is opened only if it is closed, so the keyboard
								// toggle is not repeated for an open bar.
								if (m_searchType == BookInfoSearchTask.SearchType.no) {
									enterSearch();
								}
								// Enum.valueOf throws if the type extra is missing or is not a
								// constant name.
								m_searchType = BookInfoSearchTask.SearchType.valueOf(bundle.getString(PARAM_SEARCH_TYPE));
								m_searchText = searchText;
								// m_searchText already equals the new text, so the watcher skips
								// it and only the explicit search() below runs.
								etSearch.setText(m_searchText);
								search();
							}
						}
					}
				}
				break;
		}
	}

	@Override
	public void onFragmentCreated(BaseFragment _fragment) {
		ListFragment fragment = (ListFragment)_fragment;
		// Gives a fragment created after the read has finished (for example by the pager) the
		// current list at once.
		fragment.setBookList(getFragmentBookList(fragment.getNumber()));
	}
	@Override
	//-- IBookListListener ---------------------------------------
	public void onBookSelected(final BookInfo _bookInfo) {
		// open BookPreviewActivity
		LibraryApplication application = LibraryApplication.getInstance();
		// The preview start intent also gets the total number of loaded books.
		Intent intent = application.getBookPreviewActivityStartIntent(_bookInfo, m_bookInfos.size());
		startActivityForResult(intent, 1);
	}
	@Override
	public void onBookMenuOpen(View _view, final BookInfo _bookInfo) {
		// After any menu item, the book is re-read through BookInfoDbHelper and refreshed in the
		// lists and fragments.
		PopupMenuUtils.showMenuBook(this, _view, _bookInfo, new PopupMenuUtils.IPopupMenuListener() {
			@Override
			public void onMenuItemSelected(int _id) {
				BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
				BookInfo biNew = bookInfoDbHelper.get(_bookInfo);
				refreshBook(biNew);
			}
		});
	}
	@Override
	public BookViewFlags fillViewFlags(ListFragment _fragment, @Nullable BookInfo _bookInf, BookViewFlags _bookViewFlags) {
		// Flags are cleared first, so without a fragment the result is empty; a null fragment
		// falls back to the one in the container.
		_bookViewFlags.clear();
		if (_fragment == null) {
			_fragment = getListFragment();
		}
		if (_fragment != null) {
			return _fragment.fillViewFlags(_bookInf, _bookViewFlags);
		}
		return _bookViewFlags;
	}

	//-- SidePanelTitlebarWallpaperActivity ----------------------
	@Override
	@LayoutRes
	protected int getTitleBarResId() {
		return R.layout.titlebar_book_list;
	}

	//-- BookInfoArrayReadTask -----------------------------------
	@Override
	public void onBookInfoArrayRead(BookInfoArray _bookInfos) {
		// capture book info array to update the adapter
		m_bookInfoArrayReadTask = null;
		// Clearing the task first means a later onPause will not cancel a task that has already
		// finished.
		updateBookList(_bookInfos);
	}

	//-- BooksListActivity ---------------------------------------
	protected void startBookInfoArrayRead(BookInfoDbHelper.BookInfoType _bookInfoType) {
		// This activity is the listener, so the result arrives in onBookInfoArrayRead.
		m_bookInfoArrayReadTask = new BookInfoArrayReadTask(_bookInfoType, this);
		m_bookInfoArrayReadTask.execute();
	}

	private void showPopupMenu(View _view) {
		ViewGroup menuLayout = inflatePopupMenu();
		final PopupWindow popupWindow = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		SingleControl.ISingleControlListener listenerSort = new SingleControl.ISingleControlListener() {
			@Override
			public void onControlClick(SingleControl _control) {
				popupWindow.dismiss();
				SortControl sortControl = (SortControl)_control;
				// Every control in the menu dismisses the popup before acting.
				onClickControlSort(sortControl.getSortType());
			}
		};
		SingleControl.ISingleControlListener listenerFlag = new SingleControl.ISingleControlListener() {
			@Override
			public void onControlClick(SingleControl _control) {
				popupWindow.dismiss();
				CheckControl checkControl = (CheckControl)_control;
				onClickControlFlag(checkControl.getSettingsKey());
			}
		};
		int childCount = menuLayout.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View view = menuLayout.getChildAt(i);
			if (view instanceof SortControl) {
				SortControl sortControl = (SortControl)view;
				// Marks the control that matches the current sort.
				sortControl.check(m_sortType);
				sortControl.setListener(listenerSort);
			} else if (view instanceof CheckControl) {
				CheckControl checkControl = (CheckControl)view;
				checkControl.setListener(listenerFlag);
			}
		}
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popupWindow.showAsDropDown(_view);
	}

	private void onClickControlSort(SortType _sortType) {
		// Choosing the sort already in use does nothing.
		if (m_sortType != _sortType) {
			m_sortType = _sortType;
			sort();
		}
	}
	protected void onClickControlFlag(String _settingsKey) {
		// Only the hide-read flag is handled here: it rebuilds the split lists from all books and
		// pushes them to every fragment.
		if (LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS.equals(_settingsKey)) {
			updateFragmentBookLists(null);
			setFragmentBookLists();
		}
	}

	protected void refreshBook(final BookInfo _bookInfo) {
		// If the book is in the master list, its entry is replaced by the new object; a book not
		// found is still passed on below.
		int iBook = m_bookInfos.indexOf(_bookInfo);
		if (iBook >= 0) {
			m_bookInfos.set(iBook, _bookInfo);
		}
		// True means the split lists changed, so every fragment gets its full list again; false
		// means each fragment only refreshes that one book. The base version returns false for any
		// non-null book.
		boolean bLists = updateFragmentBookLists(_bookInfo);
		if (bLists) {
			setFragmentBookLists();
		} else {
			// update fragment book lists
			refreshBookInFragments(_bookInfo);
		}
	}
	protected void refreshBookInFragments(final BookInfo _bookInfo) {
		// update fragment book lists
		enumerateFragments(new IFragmentEnumerator() {
			@Override
			public void enumerate(ListFragment _fragment) {
				_fragment.refreshBook(_bookInfo);
			}
		});
	}

	/**
	 * Hook that subclasses may override; the base version just stores the list.
	 */
	protected void updateBookList(BookInfoArray _bookInfos) {
		// capture book info array to update the adapter
		setBookList(_bookInfos);
	}
	protected void setBookList(final BookInfoArray _bookInfos) {
		// capture book info array
		m_bookInfos.clear();
		// A null array leaves the master list empty.
		if (_bookInfos != null) {
			m_bookInfos.addAll(_bookInfos);
		}

		// Null asks for a rebuild from all books; the result is ignored, and the lists are pushed
		// anyway.
		updateFragmentBookLists(null);

		setFragmentBookLists();

		// hide the progress
		rlProgress.setVisibility(View.GONE);
	}

	protected void setFragmentBookLists() {
		// set book list for each list fragment
		enumerateFragments(new IFragmentEnumerator() {
			@Override
			public void enumerate(ListFragment _fragment) {
				_fragment.setBookList(getFragmentBookList(_fragment.getNumber()));
			}
		});
	}
	/**
	 * The base version gives the same master list to every fragment number; subclasses can return
	 * per-fragment lists.
	 */
	protected BookInfoArray getFragmentBookList(int _fragmentNo) {
		return m_bookInfos;
	}

	/**
	 * Fragments of type Author, Cycle or Series follow m_sortAsc. Every other type is forced
	 * descending for Date, Downloading and Opening sorts and follows m_sortAsc for the rest.
	 * Example: with a Date sort, a Book fragment gets false and an Author fragment gets m_sortAsc,
	 * which starts true.
	 */
	public boolean isSortAsc(ListFragment.FragmentType _fragmentType) {
		switch (_fragmentType) {
		default:
			switch (m_sortType) {
			case Date:
			case Downloading:
			case Opening:
				return false;
			}
			return m_sortAsc;
		case Author:
		case Cycle:
		case Series:
			return m_sortAsc;
		}
	}
	public SortType getSortType() {
		return m_sortType;
	}

	public BookInfoSearchTask.SearchType getSearchType() {
		return m_searchType;
	}
	public String getSearchText() {
		return m_searchText;
	}

	protected void search() {
		// The stored text is trimmed in place, so a getter call after this sees no outer spaces.
		m_searchText = m_searchText.trim();
		enumerateFragments(new IFragmentEnumerator() {
			@Override
			public void enumerate(ListFragment _fragment) {
				_fragment.search();
			}
		});
	}
	private void enterSearch() {
		llTitleBar.setVisibility(View.GONE);
		llSearchBar.setVisibility(View.VISIBLE);
		// Shows the touch overlay so that a tap outside the search field hides the keyboard.
		vGesture.setVisibility(View.VISIBLE);
		etSearch.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open for the newly focused search field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	private void exitSearch() {
		hideKeyboard();
		vGesture.setVisibility(View.INVISIBLE);
		llSearchBar.setVisibility(View.GONE);
		llTitleBar.setVisibility(View.VISIBLE);
	}

	protected void sort() {
		// Fragments sort first; after that the container fragment may be replaced with one whose
		// type fits the sort.
		enumerateFragments(new IFragmentEnumerator() {
			@Override
			public void enumerate(ListFragment _fragment) {
				_fragment.sort();
			}
		});
		ListFragment listFragment = getListFragment();
		// Opening, Downloading, Date and Title need a book list, Cycle needs a cycle list and
		// Author an author list; a fragment that already matches is kept.
		switch (m_sortType) {
		case Opening:
		case Downloading:
		case Date:
		case Title:
			if (!(listFragment instanceof BookListFragment)) {
				showListFragment(ListFragment.FragmentType.Book);
			}
			break;
		case Cycle:
			if (!(listFragment instanceof CycleListFragmentV0)) {
				showListFragment(ListFragment.FragmentType.Cycle);
			}
			break;
		case Author:
			if (!(listFragment instanceof AuthorListFragmentV0)) {
				showListFragment(ListFragment.FragmentType.Author);
			}
			break;
		}
	}

	@IdRes
	abstract protected int getFragmentContainerResId();
	@StringRes
	abstract protected int getTitleResId();
	abstract protected ViewGroup inflatePopupMenu();
	/**
	 * Default split rule: null (full reload) reports a change, and a single book reports none, so
	 * refreshBook updates it in place.
	 */
	protected boolean updateFragmentBookLists(BookInfo _bookInfo) {
		if (_bookInfo == null) {
			return true;
		}
		return false;
	}

	protected void showListFragment(ListFragment.FragmentType _fragmentType) {
		// The new fragment is created with number 0.
		Fragment fragment = ListFragment.createFragment(_fragmentType, 0);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(getFragmentContainerResId(), fragment);
		// commit only schedules the transaction, so getListFragment called right after may still
		// return the old fragment.
		transaction.commit();
	}
	protected ListFragment getListFragment() {
		FragmentManager manager = getSupportFragmentManager();
		// The container must hold a ListFragment or nothing; any other fragment type fails this
		// cast.
		return (ListFragment)manager.findFragmentById(getFragmentContainerResId());
	}
	protected void enumerateFragments(IFragmentEnumerator _enumerator) {
		FragmentManager manager = getSupportFragmentManager();
		// The instanceof check also skips null entries in the list the manager returns.
		for (Fragment fragment : manager.getFragments())
		{
			if (fragment instanceof ListFragment)
			{
				_enumerator.enumerate((ListFragment)fragment);
			}
		}
	}
}
