package com.torbetia.alexandrov.library.utils;

import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class Utils {

    /**
     * The book last opened for reading ("last_opened_book"), read from the database; null when
     * none was opened or it is no longer stored.
     */
    public static BookInfo getLastReadBook() {
        String bookId = LibraryApplication.getInstance().getSettingsManager().get("last_opened_book");
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }

        // The lookup gets a key object with only its id set.
        BookInfo key = new BookInfo();
        key.id = bookId;
        return new BookInfoDbHelper().get(key);
    }
}
