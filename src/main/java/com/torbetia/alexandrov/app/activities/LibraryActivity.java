package com.torbetia.alexandrov.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.utils.BookUtils;

/**
 * Shows the library with Books, Series and Authors tabs, loading the list the same way as the
 * other list screens: straight from the database when offline, or after DataService reports
 * DownloadBooks. A download button lets promoted users fetch every book that is not yet downloaded
 * through a BooksDownloadTask, with a horizontal progress dialog driven by the task's callbacks.
 * Users who are not promoted are sent to the promotion screen instead. m_notDownloadedBooksCount
 * is recounted on each list update and used both as the progress maximum and in the confirm
 * message. m_booksDownloadTask is non-null only while a download is running.
 */
public class LibraryActivity extends TabBooksListActivity implements BooksDownloadTask.IBooksDownloadListener {
    /**
     * Set when a download starts and cleared in both end callbacks, so a cancel request only
     * reaches a running task.
     */
    private BooksDownloadTask m_booksDownloadTask = null;
    /**
     * Recounted only for promoted users. Otherwise it keeps its last value.
     */
    private int m_notDownloadedBooksCount = 0;
    private ImageView ivDownload;

    public LibraryActivity() {
        super(3, true);
    }

    @Override
    protected @IdRes int getFragmentContainerResId() { return R.id.pager; }

    @Override
    protected @StringRes int getTitleResId() { return R.string.title_library; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // The tab order matches the fragment order in setFragmentTypes (Book, Series, Author).
         m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_books)));
         m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_series)));
         m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_authors)));
         // ivDownload must be assigned before any updateBookList call, because
         // updateDownloadButton changes its visibility.
         ivDownload = (ImageView) findViewById(R.id.iv_download);
         ivDownload.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 onDownloadClick(v);
             }
         });
         showListFragment(ListFragment.FragmentType.Book);
         if (!NetworkManager.getInstance().isNetworkConnected(this)) {
            startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);
        }
        final Intent operationIntent = new Intent(this, DataService.class);
        final DataTaskData dataTaskData = new DataTaskData(DataTaskData.TaskType.DownloadBooks);
        operationIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, dataTaskData);
        startService(operationIntent);
    }

    @Override
    protected void onPause() {
        if (isFinishing()) {
            // A download still running when the screen closes is asked to stop.
            if (m_booksDownloadTask != null) {
                m_booksDownloadTask.cancel(false);
            }
            final SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
            // Recording the current books version as shown means these books are no longer flagged
            // New on the next visit.
            settingsManager.set("db_version_shown_books", ((Integer) settingsManager.get("db_version_books")).intValue());
            settingsManager.set("new_books", false);
        }
        super.onPause();
    }

    @Override
    protected void onProgressCancelled() {
        super.onProgressCancelled();
        // Cancelling the progress dialog also cancels the download it is tracking.
        if (m_booksDownloadTask != null) {
            m_booksDownloadTask.cancel(false);
        }
    }

    @Override
    protected void setFragmentTypes() {
        m_pagerAdapter.setFragmentTypes(
                new ListFragment.FragmentType[] {
                        ListFragment.FragmentType.Book,
                        ListFragment.FragmentType.Series,
                        ListFragment.FragmentType.Author,
                }
        );
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getTaskType()) {
            case DownloadBooks:
                startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);
                break;
        }
        super.onEvent(event);
    }

    @Override
    public void onBooksDownloadBegin() {
        // The maximum comes from the count taken at the last list update. For example, 5 books
        // with 2 already downloaded give a maximum of 3.
        final ProgressDialog progressDialog = createProgress(getString(R.string.download_books_title), true, false);
        progressDialog.setMax(m_notDownloadedBooksCount);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    public void onBookDownloaded(int processedCount, BookInfo bookInfo) {
        // processedCount is the running total from the task, so it is set directly as the progress
        // value.
        progress(processedCount);
    }

    /**
     * The task holds only the books it downloaded, so the whole list is read again.
     */
    @Override
    public void onBooksDownloadEnd(String error) {
        destroyProgress();
        // The reference is dropped so a later pause or progress cancel does not cancel a task that
        // has finished.
        m_booksDownloadTask = null;
        // The task holds only the books it fetched, so the whole list is read again here.
        startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBooksDownloadCancel(int downloadedCount, String error) {
        destroyProgress();
        m_booksDownloadTask = null;
        // Some books may have arrived before the cancel, so the list is reloaded here too.
        startBookInfoArrayRead(BookInfoDbHelper.BookInfoType.Books);
        // Without an error, the toast reports how many books were downloaded before the cancel.
        if (error == null) {
            error = getString(R.string.download_books_progress, downloadedCount);
        }
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public BookViewFlags fillViewFlags(final ListFragment fragment, @Nullable final BookInfo bookInfo, final BookViewFlags bookViewFlags) {
        BookViewFlags flags = super.fillViewFlags(fragment, bookInfo, bookViewFlags);
        if (
                bookInfo != null &&
                        BookUtils.isBookNew(
                                bookInfo,
                                (Integer) AppApplication.getInstance().getSettingsManager().get("db_version_shown_books")
                        )
        ) {
            flags.set(BookViewFlags.F.New);
        }
        flags.set(BookViewFlags.F.MarkRead);
        flags.set(BookViewFlags.F.ShowMenu);
        // Unlike fanfics, library rows also show authors and cycle.
        flags.set(BookViewFlags.F.ShowAuthors);
        flags.set(BookViewFlags.F.ShowCycle);
        return flags;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        return (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_library, null);
    }

    @Override
    protected void updateBookList(BookInfoArray bookInfos) {
        // The base class refreshes m_bookInfos first, which the button recount below depends on.
        super.updateBookList(bookInfos);
        updateDownloadButton();
    }

    private void updateDownloadButton() {
        final SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
        final boolean promoted = settingsManager.get("promoted", false);
        // For users who are not promoted, the button is always visible, because tapping it leads
        // to the promotion screen.
        boolean show = true;
        if (promoted) {
            m_notDownloadedBooksCount = 0;
            for (BookInfo bookInfo : m_bookInfos) {
                if (!BookUtils.isBookDownloaded(bookInfo)) {
                    m_notDownloadedBooksCount++;
                }
            }
            // The button is hidden once every book is downloaded. For example, 3 books not yet
            // downloaded keep it visible and give a count of 3.
            show = m_notDownloadedBooksCount > 0;
        }
        ivDownload.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onDownloadClick(View v) {
        final SettingsManager settingsManager = (SettingsManager) AppApplication.getInstance().getSettingsManager();
        final boolean promoted = settingsManager.get("promoted", false);
        if (promoted) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_download_all, m_notDownloadedBooksCount));
            builder.setPositiveButton(
                    R.string.button_download,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The list of books to fetch is built from m_bookInfos when the user
                            // confirms, not taken from the earlier count.
                            final BookInfoArray bookInfos = new BookInfoArray();
                            for (BookInfo bookInfo : m_bookInfos) {
                                if (!BookUtils.isBookDownloaded(bookInfo)) {
                                    bookInfos.add(bookInfo);
                                }
                            }
                            // This activity is the listener, so the begin, progress, end and
                            // cancel callbacks above drive the dialog and reload the list.
                            m_booksDownloadTask = new BooksDownloadTask(LibraryActivity.this);
                            m_booksDownloadTask.execute(bookInfos);
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            // Back or an outside tap only closes the dialog. No download starts.
            builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.setCancelable(true);
            builder.show();
        } else {
            // Users who are not promoted get the promotion screen instead of the download.
            startActivity(new Intent(this, PromotionActivity.class));
        }
    }
}
