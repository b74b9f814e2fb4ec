/*
 * Reads the stored BookInfo entries of one BookInfoType and passes them to a listener. The type
 * given to the constructor is passed to BookInfoDbHelper.getAll, whose result reaches the listener
 * from onPostExecute after the base class has handled it.
 */
package com.torbetia.alexandrov.library.tasks.read;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

public class BookInfoArrayReadTask extends DbObjectArrayReadTask<BookInfo, BookInfoArray> {

    /**
     * The type fixed at construction; it is the only argument passed to BookInfoDbHelper.getAll.
     */
    private BookInfoDbHelper.BookInfoType m_type;
    private IBookInfoArrayReadListener m_listener;

    private BookInfoDbHelper m_bookInfoDbHelper;


    public BookInfoArrayReadTask (BookInfoDbHelper.BookInfoType type, @NonNull IBookInfoArrayReadListener listener) {
        m_type = type;
        m_listener = listener;
        m_bookInfoDbHelper = new BookInfoDbHelper();
    }

    @Override
    protected void onPostExecute (BookInfoArray array) {
        // The base class handles the result first, then the listener receives the same array.
        super.onPostExecute(array);
        m_listener.onBookInfoArrayRead(array);
    }

    @Override
    protected BookInfoArray getAll () { return m_bookInfoDbHelper.getAll(m_type); }


    /**
     * Called once per task, with the entries read for the task's type.
     */
    public interface IBookInfoArrayReadListener {
        void onBookInfoArrayRead (BookInfoArray array);
    }

}
