package com.torbetia.alexandrov.library.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.sql.SQLException;
import java.util.Collections;

/**
 * Book info rows of the book_info table, keyed by id. Lists come sorted by index.
 */
public class BookInfoDbHelper
{
    /** Which rows a list holds: every row, books only, or fanfics only (by the Fanfic flag). */
    public enum BookInfoType
    {
        all,
        Books,
        Fanfics
    }

    /**
     * All rows; an empty array when the database can't be read.
     */
    public BookInfoArray getAll()
    {
        return getAll(BookInfoType.all);
    }

    public BookInfoArray getAllBooks()
    {
        return getAll(BookInfoType.Books);
    }

    public BookInfoArray getAllFanfics()
    {
        return getAll(BookInfoType.Fanfics);
    }

    /**
     * A null type acts like Books, since only rows with isFanfic false then pass the filter.
     */
    public BookInfoArray getAll(final BookInfoType type)
    {
        return DbHelper.execute(new DbHelper.IDbAction<BookInfoArray>()
        {
            @Override
            public BookInfoArray run(DbHelper db) throws SQLException
            {
                Dao<BookInfo, String> dao = db.dao(BookInfo.class);
                BookInfoArray array = new BookInfoArray();
                for (BookInfo bookInfo : dao.queryForAll())
                {
                    // For Books only rows with isFanfic false pass; for Fanfics only rows with it
                    // true.
                    if (type == BookInfoType.all
                        || (type == BookInfoType.Fanfics) == bookInfo.isFanfic())
                        array.add(bookInfo);
                }
                // Sorted after filtering, so the order depends only on comparatorByIndex, not on
                // database order.
                Collections.sort(array, BookInfo.comparatorByIndex);
                return array;
            }
        }, new BookInfoArray());
    }

    /**
     * The stored row with the id of the given book info, or null when there is none.
     */
    @Nullable
    public BookInfo get(@NonNull BookInfo bookInfo)
    {
        return get(bookInfo.getId());
    }

    /**
     * The stored row with this id, or null when there is none.
     */
    @Nullable
    public BookInfo get(final String id)
    {
        // A null id returns null without touching the database.
        if (id == null)
            return null;
        return DbHelper.execute(new DbHelper.IDbAction<BookInfo>()
        {
            @Override
            public BookInfo run(DbHelper db) throws SQLException
            {
                Dao<BookInfo, String> dao = db.dao(BookInfo.class);
                return dao.queryForId(id);
            }
        }, null);
    }

    /**
     * Inserts the row or replaces the stored one with the same id. Returns false on a database
     * error.
     */
    public boolean set(@NonNull final BookInfo bookInfo)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<BookInfo, String> dao = db.dao(BookInfo.class);
                dao.createOrUpdate(bookInfo);
                return true;
            }
        }, false);
    }

    /**
     * Deletes the row together with the stored layouts and bookmarks of that book.
     */
    public boolean delete(@NonNull final BookInfo bookInfo)
    {
        // Layouts go first, then bookmarks; if the layout delete fails, the bookmark delete is
        // never tried. Each step runs separately, so a later failure leaves earlier deletions done
        // while the row stays.
        if (!new BookDbHelper().deleteAll(bookInfo) || !new BookmarkDbHelper().deleteAll(bookInfo))
            return false;
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                // The row is deleted last, after nothing refers to it any more.
                Dao<BookInfo, String> dao = db.dao(BookInfo.class);
                dao.deleteById(bookInfo.getId());
                return true;
            }
        }, false);
    }
}
