/*
 * The listener hears each stage on the UI thread: first the direction, then each finished book
 * with a running count, then the error text or null. doInBackground fills m_books, and
 * onProgressUpdate reads it back by that count, so the list must be filled before any progress is
 * published.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.manager.FileManager;

import java.io.File;

/**
 * Moves the cover and text files of the given books between the internal and the external app
 * storage, as FileManager places them. Files already on the target side are left alone; the first
 * failure stops the move and is reported at the end.
 */
public class BooksFilesMoveTask extends AsyncTask<BookInfoArray, Integer, String>
{
    public interface IBooksFilesMoveListener
    {
        void onBooksFilesMoveBegin(boolean external);
        void onBookFilesMoved(int count, BookInfo book);
        void onBooksFilesMoveEnd(String error);
    }

    private boolean m_external;
    private IBooksFilesMoveListener m_listener;
    private BookInfoArray m_books = new BookInfoArray();

    public BooksFilesMoveTask(boolean external, @NonNull IBooksFilesMoveListener listener)
    {
        m_external = external;
        m_listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        m_listener.onBooksFilesMoveBegin(m_external);
    }

    @Override
    protected String doInBackground(BookInfoArray... params)
    {
        // Only the first array is used. With none or null, the loop runs zero times and null is
        // returned once the storage checks pass.
        if(params.length > 0 && params[0] != null)
            m_books.addAll(params[0]);

        FileManager fileManager = FileManager.getInstance();
        // With external true, files go from Internal to External; otherwise they go the other way.
        FileManager.Location from = m_external ? FileManager.Location.Internal : FileManager.Location.External;
        FileManager.Location to = m_external ? FileManager.Location.External : FileManager.Location.Internal;
        // A null file for the empty name is taken to mean that side's storage is unavailable, and
        // nothing is moved.
        if(fileManager.getFile("", from) == null || fileManager.getFile("", to) == null)
            return LibraryApplication.getInstance().getString(R.string.books_files_storage_unavailable);

        int count = 0;
        for(BookInfo book : m_books)
        {
            for(String fileName : new String[] { book.fileCover, book.fileText })
            {
                if(fileName == null)
                    continue;

                File source = fileManager.getFile(fileName, from);
                // A missing source, such as a file moved on an earlier run, is skipped without
                // error.
                if(!source.exists())
                    continue;

                try
                {
                    // Books handled before a failure stay moved. The error is just the file name
                    // here, or the name plus the exception text below.
                    if(!fileManager.movePrivateFile(fileName, m_external))
                        return fileName;
                }
                catch(Exception e)
                {
                    return fileName + ": " + e.toString();
                }
            }

            // A book is counted even when both its names were null or skipped.
            count++;
            publishProgress(count);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        int count = values[0];
        // Count 1 is the first book, m_books.get(0).
        m_listener.onBookFilesMoved(count, m_books.get(count - 1));
    }

    @Override
    protected void onPostExecute(String error)
    {
        super.onPostExecute(error);
        m_listener.onBooksFilesMoveEnd(error);
    }
}
