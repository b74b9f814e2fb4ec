package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

/**
 * Deletes the given books on a worker thread as BookUtils.deleteBook does: files, stored pages
 * and bookmarks go, the book stays listed. The listener hears each book, then the end with an
 * error or null, or a cancel with the count done so far.
 */
public class BooksDeleteTask extends AsyncTask<BookInfoArray, Integer, String>
{
    public interface IBooksDeleteListener
    {
        void onBooksDeleteBegin();
        void onBookDeleted(int count, BookInfo book);
        void onBooksDeleteEnd(String error);
        void onBooksDeleteCancel(int count, String message);
    }

    private IBooksDeleteListener m_listener;
    /**
     * A copy of the given books, kept so that onProgressUpdate can look up a book by its count.
     */
    private BookInfoArray m_books = new BookInfoArray();
    private int m_count = 0;

    public BooksDeleteTask(@NonNull IBooksDeleteListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        m_listener.onBooksDeleteBegin();
    }

    @Override
    protected String doInBackground(BookInfoArray... params)
    {
        // A null or missing array deletes nothing and ends with null.
        if(params.length > 0 && params[0] != null)
            m_books.addAll(params[0]);

        for(BookInfo book : m_books)
        {
            if(isCancelled())
                break;

            try
            {
                BookUtils.deleteBook(book);
            }
            catch(Exception e)
            {
                // The first failure ends the run: later books are not deleted and the listener
                // gets "title: exception".
                return book.title + ": " + e.toString();
            }

            m_count++;
            // The count is 1-based, so onProgressUpdate takes the book at count - 1.
            publishProgress(m_count);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        int count = values[0];
        m_listener.onBookDeleted(count, m_books.get(count - 1));
    }

    @Override
    protected void onPostExecute(String error)
    {
        super.onPostExecute(error);
        m_listener.onBooksDeleteEnd(error);
    }

    @Override
    protected void onCancelled(String error)
    {
        super.onCancelled(error);
        // The count of books deleted before the cancel, the same count the last progress call
        // showed.
        m_listener.onBooksDeleteCancel(m_count, error);
    }
}
