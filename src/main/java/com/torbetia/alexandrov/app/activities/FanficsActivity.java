/*
 * Shows the fanfics list with Books and Authors tabs and asks DataService to download fresh
 * fanfics on every create. When offline, the cached list is read from the database right away.
 * When online, the read waits for the DownloadFanfics event that the service raises. The stored
 * "db_version_shown_fanfics" setting decides which items get the New flag, and it is moved up to
 * the current database version when the screen finishes.
 */
package com.torbetia.alexandrov.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.ViewGroup;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.utils.BookUtils;

public class FanficsActivity extends TabBooksListActivity {

    public FanficsActivity() {
        super(2, true);
    }

    @Override
    protected @IdRes int getFragmentContainerResId() { return R.id.pager; }

    @Override
    protected @StringRes int getTitleResId() { return R.string.title_fanfics; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs are added in the same order as setFragmentTypes lists the fragments (Book,
        // Author), so each tab lines up with its page.
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_books)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_authors)));
        showListFragment(ListFragment.FragmentType.Book);
        // When offline, the DownloadFanfics event may never arrive, so the database copy is read
        // immediately. The service is still started either way.
        if (!NetworkManager.getInstance().isNetworkConnected(this)) {
            startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Fanfics);
        }
        final Intent operationIntent = new Intent(this, DataService.class);
        final DataTaskData dataTaskData = new DataTaskData(DataTaskData.TaskType.DownloadFanfics);
        operationIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, dataTaskData);
        startService(operationIntent);
    }

    @Override
    protected void onPause() {
        // This only runs when the screen is actually closing, not on a plain pause. Marking the
        // current database version as shown makes the same fanfics stop counting as new next time,
        // and "new_fanfics" is cleared as well.
        if (isFinishing()) {
            final SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
            settingsManager.set("db_version_shown_fanfics", ((Integer) settingsManager.get("db_version_fanfics")).intValue());
            settingsManager.set("new_fanfics", false);
        }
        super.onPause();
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getTaskType()) {
            case DownloadFanfics:
                // A finished download reloads the list from the database. The event still goes on
                // to the base class afterwards.
                startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Fanfics);
                break;
        }
        super.onEvent(event);
    }

    @Override
    public BookViewFlags fillViewFlags(final ListFragment fragment, @Nullable final BookInfo bookInfo, final BookViewFlags bookViewFlags) {
        BookViewFlags flags = super.fillViewFlags(fragment, bookInfo, bookViewFlags);
        // isBookNew compares the book with the last version the user saw, so only fanfics added
        // after that version get the New flag.
        if (
                bookInfo != null &&
                        BookUtils.isBookNew(
                                bookInfo,
                                (Integer) AppApplication.getInstance().getSettingsManager().get("db_version_shown_fanfics")
                        )
        ) {
            flags.set(BookViewFlags.F.New);
        }
        // MarkRead and ShowMenu are set for every row, including a null bookInfo.
        flags.set(BookViewFlags.F.MarkRead);
        flags.set(BookViewFlags.F.ShowMenu);
        return flags;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        return (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_fanfics, null);
    }

    @Override
    protected void setFragmentTypes() {
        m_pagerAdapter.setFragmentTypes(
                new ListFragment.FragmentType[] {
                        ListFragment.FragmentType.Book,
                        ListFragment.FragmentType.Author,
                }
        );
    }
}
