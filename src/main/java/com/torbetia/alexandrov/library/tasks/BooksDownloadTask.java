package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.UUID;

/**
 * Downloads the text and the cover of each given book into app files, records the file names
 * (and the download time once both are there) on the given BookInfo objects themselves and saves
 * them. A book that fails is skipped and the rest go on; the failures are reported at the end.
 * Listener calls come on the UI thread, except onBooksDownloadBegin, which comes on the thread
 * that calls execute.
 */
public class BooksDownloadTask extends AsyncTask<BookInfoArray, Object, String> {

    public interface IBooksDownloadListener {
        void onBooksDownloadBegin();
        /**
         * Once per processed book, failed ones included: processedCount is the count processed so
         * far (1-based), bookInfo the book with whatever files it got.
         */
        void onBookDownloaded(int processedCount, BookInfo bookInfo);
        /**
         * error is null when every book got its files.
         */
        void onBooksDownloadEnd(String error);
        /**
         * After cancel(): downloadedCount is the count of books fully downloaded; error tells of
         * failures before the cancel, or is null.
         */
        void onBooksDownloadCancel(int downloadedCount, String error);
    }

    private static final String FILE_EXT_TEXT = ".txt";
    private static final String FILE_EXT_COVER = ".jpg";

    private IBooksDownloadListener m_listener;
    private BookInfoArray m_bookInfos = new BookInfoArray();
    /**
     * Volatile because it is written on the worker thread and read in onCancelled on the UI
     * thread.
     */
    private volatile int m_downloadedCount = 0;

    public BooksDownloadTask(@NonNull IBooksDownloadListener listener) {
        m_listener = listener;
    }

    /**
     * Starts on the thread pool, not on the serial executor: BookLoadTask starts this task from
     * its own doInBackground and waits for it, which would never end on the serial executor.
     */
    public BooksDownloadTask execute(BookInfoArray bookInfos) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, bookInfos);
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        m_listener.onBooksDownloadBegin();
    }

    @Override
    protected String doInBackground(BookInfoArray... params) {
        if (params.length > 0 && params[0] != null) {
            // The given array itself is used, not a copy. With a null or missing array the loop
            // has nothing to do and the task ends with null.
            m_bookInfos = params[0];
        }

        FileManager fileManager = FileManager.getInstance();
        BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();

        int processed = 0;
        int failed = 0;
        String firstError = null;

        for (BookInfo bookInfo : m_bookInfos) {
            if (isCancelled()) {
                break;
            }

            String error = downloadBook(fileManager, bookInfoDbHelper, bookInfo);
            // A book cancelled midway is neither counted nor published, and downloadFile has
            // already deleted its partial file.
            if (isCancelled()) {
                break;
            }

            processed++;
            if (error == null) {
                m_downloadedCount++;
            } else {
                failed++;
                if (firstError == null) {
                    // Only the first failure's text is kept; later failures are only counted.
                    firstError = bookInfo.title + ": " + error;
                }
            }
            // Published for failed books too, with the running processed count.
            publishProgress(processed, bookInfo);
        }

        if (failed == 0) {
            return null;
        }
        // Arguments are the failed count, the total and the first error, for example 2 of 10.
        return LibraryApplication.getInstance().getString(R.string.download_books_failed, failed, m_bookInfos.size(), firstError);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        m_listener.onBookDownloaded((Integer)values[0], (BookInfo)values[1]);
    }

    @Override
    protected void onPostExecute(String error) {
        m_listener.onBooksDownloadEnd(error);
    }

    @Override
    protected void onCancelled(String error) {
        m_listener.onBooksDownloadCancel(m_downloadedCount, error);
    }

    /**
     * Fetches whatever of the two files the book lacks and saves the book if anything was
     * recorded. Returns null when the book has both files.
     */
    private String downloadBook(FileManager fileManager, BookInfoDbHelper bookInfoDbHelper, BookInfo bookInfo) {
        String error = null;
        boolean changed = false;

        // Only missing files are fetched, so running the task again picks up a partly downloaded
        // book where it stopped.
        if (TextUtils.isEmpty(bookInfo.fileText)) {
            String fileName = newFileName(FILE_EXT_TEXT);
            error = downloadFile(fileManager, bookInfo.urlText, fileName);
            // The name is recorded only when not cancelled; otherwise downloadFile has already
            // deleted the file.
            if (error == null && !isCancelled()) {
                bookInfo.fileText = fileName;
                changed = true;
            }
        }

        // A failed text download skips the cover.
        if (error == null && !isCancelled() && TextUtils.isEmpty(bookInfo.fileCover)) {
            String fileName = newFileName(getCoverExtension(bookInfo.urlCover));
            error = downloadFile(fileManager, bookInfo.urlCover, fileName);
            if (error == null && !isCancelled()) {
                bookInfo.fileCover = fileName;
                changed = true;
            }
        }

        if (changed) {
            // The download time is set only once both files exist; a book with text but no cover
            // is saved without it.
            if (!TextUtils.isEmpty(bookInfo.fileText) && !TextUtils.isEmpty(bookInfo.fileCover)) {
                bookInfo.downloaded = System.currentTimeMillis();
            }
            // Saved on the worker thread, once per changed book.
            bookInfoDbHelper.set(bookInfo);
        }

        return error;
    }

    /**
     * Returns null on success. A failed or cancelled download leaves no file behind.
     */
    private String downloadFile(FileManager fileManager, String url, String fileName) {
        String error = fileManager.downloadFile(url, fileName, new FileManager.IFileDownloadListener() {
            @Override
            public boolean isFileDownloadCancelled() {
                return isCancelled();
            }
        });

        // A cancel after a successful download still deletes the file, so no file is left that no
        // book records.
        if (error != null || isCancelled()) {
            try {
                fileManager.deleteFile(fileName);
            } catch (Exception e) {
                // A failed delete is only logged; the download error is still what gets returned.
                e.printStackTrace();
            }
        }
        return error;
    }

    private static String newFileName(String extension) {
        // Random UUID names keep books' files from overwriting each other.
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * The extension of the URL's last path segment when it names an image, else ".jpg".
     */
    private static String getCoverExtension(String url) {
        if (url != null) {
            String path = url;
            // The query is cut off first: "a/cover.PNG?s=1" gives ".png".
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                // Lowercased so that ".JPG" matches.
                String extension = path.substring(dot).toLowerCase();
                switch (extension) {
                    case ".jpg":
                    case ".jpeg":
                    case ".png":
                    case ".gif":
                    case ".webp":
                        return extension;
                }
            }
        }
        return FILE_EXT_COVER;
    }
}
